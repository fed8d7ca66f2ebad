package ru.torteza.srv.connector.ws.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Подпись запросов ключом терминала (RSA, PKCS#8 в Base64) и проверка ответов открытым ключом
 * сервера (RSA, X.509 в Base64) - в том виде, в каком ключи сохраняет конфигуратор.
 */
public class SignatureAuth {

    private static final String ALGORITHM = "SHA1withRSA";

    private final PrivateKey privateKey;
    private final PublicKey serverKey;

    public SignatureAuth(String privateKeyText, String serverPublicKeyText) throws BasicSecurityException {
        if (privateKeyText == null || serverPublicKeyText == null) {
            throw new BasicSecurityException("Не заданы ключи");
        }
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKeyText.trim())));
            serverKey = kf.generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(serverPublicKeyText.trim())));
        } catch (Exception ex) {
            throw new BasicSecurityException(ex);
        }
    }

    /**
     * Подпись текста ключом терминала, в Base64.
     */
    public String sign(String text) throws BasicSecurityException {
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initSign(privateKey);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeBase64String(s.sign());
        } catch (Exception ex) {
            throw new BasicSecurityException(ex);
        }
    }

    /**
     * Проверка подписи текста открытым ключом сервера.
     */
    public boolean verify(String text, String signature) throws BasicSecurityException {
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initVerify(serverKey);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.decodeBase64(signature));
        } catch (Exception ex) {
            throw new BasicSecurityException(ex);
        }
    }
}
