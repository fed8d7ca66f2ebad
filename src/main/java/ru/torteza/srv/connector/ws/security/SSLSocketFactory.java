package ru.torteza.srv.connector.ws.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * SSL-настройки для https-вызовов сервера: фабрика сокетов и проверка имени узла из настроек JVM
 * (доверенные сертификаты - хранилище JVM или -Djavax.net.ssl.trustStore).
 */
public class SSLSocketFactory {

    public static javax.net.ssl.SSLSocketFactory getFactory() throws BasicSecurityException {
        try {
            return SSLContext.getDefault().getSocketFactory();
        } catch (Exception ex) {
            throw new BasicSecurityException(ex);
        }
    }

    public static HostnameVerifier getVerifier() throws BasicSecurityException {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
