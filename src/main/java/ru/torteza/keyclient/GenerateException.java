/*
 * Checked exception wrapping the cause of a failed key-pair generation.
 */
package ru.torteza.keyclient;

/**
 * Ошибка создания ключевой пары.
 */
public class GenerateException extends Exception {

	private static final long serialVersionUID = 1L;

	public GenerateException(Throwable cause) {
		super(cause);
	}
}
