package ru.torteza.keyclient;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS-сокеты для https-адреса сервера ключей: доверенные сертификаты JDK и проверка имени хоста.
 */
@SuppressWarnings("deprecation")
public class SocketFactory {
	public static SSLSocketFactory getFactory() {
		return SSLSocketFactory.getSocketFactory();
	}
}
