/*
 * Localized key-server refusal text for a numeric result code.
 */
package ru.torteza.keyclient;

import java.text.MessageFormat;

import ru.torteza.configurator.resources.B;

/**
 * Текст отказа сервера ключей по коду Result-Code.
 */
public class KeyClientMessageExtractor {

	private KeyClientMessageExtractor() {
	}

	public static String getMessage(int code) {
		// The code is passed as a string so MessageFormat doesn't group its digits, e.g. 1234 into
		// 1,234.
		return MessageFormat.format(B.get("LoadKeyDialog.error.server"), String.valueOf(code));
	}
}
