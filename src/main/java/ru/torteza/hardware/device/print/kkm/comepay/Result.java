package ru.torteza.hardware.device.print.kkm.comepay;

/**
 * Код ошибки ФР и данные ответа. Данные равны null, если ответ без данных или с ошибкой.
 */
public class Result<T> {

    private final int error;
    private final T data;

    public Result(int error) {
        this(error, null);
    }

    public Result(int error, T data) {
        this.error = error;
        this.data = data;
    }

    public int getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{" + "error=" + error + ", data=" + data + '}';
    }
}
