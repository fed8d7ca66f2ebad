/*
 * Pairs a device error code with an optional payload. The one-argument constructor leaves the
 * payload null, and the decoding methods use it whenever the code is non-zero.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

/**
 * Код ошибки ФА и данные ответа. Без данных (ошибка) результат равен null.
 */
public class TfaResult<T> {

    private final int errorCode;
    private final T result;

    public TfaResult(int errorCode) {
        this(errorCode, null);
    }

    public TfaResult(int errorCode, T result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "TfaResult{" + "errorCode=" + errorCode + ", result=" + result + '}';
    }
}
