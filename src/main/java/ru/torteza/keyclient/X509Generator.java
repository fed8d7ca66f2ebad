/*
 * Creates RSA key pairs and turns them into PEM or Base64 text, and packs a private key and
 * certificate into a PKCS12 keystore. generateRequest returns a PEM private key and a
 * SHA256withRSA PKCS#10 request, and generatePKCS12 can read that same PEM key back together with
 * the certificate issued for the request. generatePrivateKey is separate: it only Base64-encodes a
 * fresh key pair and registers no provider.
 */
package ru.torteza.keyclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;

/**
 * RSA key, certificate request and PKCS12 helpers. All generated keys are 2048-bit.
 */
public class X509Generator {
	
	public static X509RequestPair generateRequest(String subjectDN) throws GeneralSecurityException, IOException {
		
		// The BouncyCastle provider is added on each call. A repeated addProvider of an already
		// installed provider does nothing and returns -1.
		Security.addProvider(new BouncyCastleProvider());
		SecureRandom sr = new SecureRandom();
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(2048, sr);
		KeyPair keypair = keyGen.generateKeyPair();
		PrivateKey privKey = keypair.getPrivate();
		PublicKey pubKey = keypair.getPublic();
		X500Principal subject = new X500Principal(subjectDN);
		// The null argument means the request carries no attributes. It is signed with the
		// matching private key.
		PKCS10CertificationRequest request = new PKCS10CertificationRequest("SHA256withRSA", subject, pubKey, null, privKey);
		StringWriter sw = new StringWriter();
		PEMWriter writer = new PEMWriter(sw);
		writer.writeObject(request);
		writer.close();
		String requestText = sw.toString();
		sw = new StringWriter();
		writer = new PEMWriter(sw);
		writer.writeObject(privKey);
		writer.close();
		String keyText = sw.toString();
		return new X509RequestPair(keyText, requestText);
	}
	
	/**
	 * privKey must be PEM that PEMReader reads as a KeyPair, such as the key text from
	 * generateRequest; other content fails the cast with ClassCastException. The same password
	 * protects both the key entry and the whole store.
	 */
	public static byte[] generatePKCS12(String privKey, String certificate, String password) throws GeneralSecurityException, IOException {
		
		Security.addProvider(new BouncyCastleProvider());
		PEMReader reader = new PEMReader(new StringReader(privKey));
		KeyPair kp = (KeyPair) reader.readObject();
		PrivateKey pk = kp.getPrivate();
		reader = new PEMReader(new StringReader(certificate));
		
		X509Certificate cert = (X509Certificate) reader.readObject();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// A null stream creates an empty keystore, which must exist before setKeyEntry can be
		// called.
		store.load(null, null);
		
		// The chain holds only the given certificate; no issuer certificates are added.
		X509Certificate[] chain = new X509Certificate[1];
		chain[0] = cert;
		store.setKeyEntry("Client key", pk, password.toCharArray(), chain);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		store.store(baos, password.toCharArray());
		return baos.toByteArray();
	}
	
	public static EncodedKeyPair generatePrivateKey() throws GenerateException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048, new SecureRandom());
			KeyPair pair = generator.genKeyPair();
			// Chunked Base64 splits the output into 76-character lines. The private key is in
			// PKCS#8 encoding and the public key in X.509 SubjectPublicKeyInfo encoding.
			String privateKey = new String(Base64.encodeBase64(pair.getPrivate().getEncoded(), true), "utf-8");
			String publicKey = new String(Base64.encodeBase64(pair.getPublic().getEncoded(), true), "utf-8");
			return new EncodedKeyPair(privateKey, publicKey);
		} catch (Exception ex) {
			throw new GenerateException(ex);
		}
	}
	
	public static class X509RequestPair {
		private String privKey;
		private String request;
		
		public X509RequestPair(String privKey, String request) {
			this.privKey = privKey;
			this.request = request;
		}

		public String getPrivKey() {
			return privKey;
		}

		public String getRequest() {
			return request;
		}
	}
	
	public static class EncodedKeyPair {
		private String privateKey;
		private String publicKey;
		
		public EncodedKeyPair(String privateKey, String publicKey) {
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}
		
		public String getPublicKey() {
			return publicKey;
		}
		
		public String getPrivateKey() {
			return privateKey;
		}
	}
}
