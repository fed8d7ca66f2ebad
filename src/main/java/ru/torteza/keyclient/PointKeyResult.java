package ru.torteza.keyclient;

/**
 * Ответ сервера ключей на регистрацию ключа точки: код ошибки (0 - успех) и, при успехе, адрес
 * сервера обработки, его https- и http-порты и открытый ключ сервера.
 */
public class PointKeyResult {
	private final int error;
	private String serverAddress;
	private int httpsPort;
	private int httpPort;
	private String openServerKey;

	public PointKeyResult(int error) {
		this.error = error;
	}

	public PointKeyResult(int error, String serverAddress, int httpsPort, int httpPort, String openServerKey) {
		this.error = error;
		this.serverAddress = serverAddress;
		this.httpsPort = httpsPort;
		this.httpPort = httpPort;
		this.openServerKey = openServerKey;
	}

	public int getError() {
		return error;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public String getOpenServerKey() {
		return openServerKey;
	}
}
