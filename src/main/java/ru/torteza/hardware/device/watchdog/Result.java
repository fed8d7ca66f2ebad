package ru.torteza.hardware.device.watchdog;

/**
 * Итог операции торгового сторожа: код 0 - успех, иначе код ошибки.
 */
public class Result {

	private int error;

	public Result(int error) {
		this.error = error;
	}

	public int getError() {
		return error;
	}

	@Override
	public String toString() {
		return "Result{" + "error=" + error + '}';
	}
}
