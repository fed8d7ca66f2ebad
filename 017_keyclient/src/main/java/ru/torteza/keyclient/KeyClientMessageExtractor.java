package ru.torteza.keyclient;

/**
 * Текст отказа сервера ключей по коду Result-Code.
 */
public class KeyClientMessageExtractor {

	private KeyClientMessageExtractor() {
	}

	public static String getMessage(int code) {
		return "Сервер ключей отказал в регистрации ключа, код " + code;
	}
}
