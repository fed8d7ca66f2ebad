package ru.torteza.keyclient;

/**
 * Ошибка обмена с сервером ключей (сеть, HTTP-статус, формат ответа).
 */
public class KeyClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyClientException(String message) {
		super(message);
	}

	public KeyClientException(Throwable cause) {
		super(cause);
	}
}
