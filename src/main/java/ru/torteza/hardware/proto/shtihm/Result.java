package ru.torteza.hardware.proto.shtihm;

/**
 * Outcome of a command: an error code plus an optional payload; only code 0 counts as success in
 * isOk.
 */
public class Result<T> {
    public static final int OK = 0x00;
    /**
     * Сессия закрыта
     */
    public static final int SESSION_CLOSE = 0x16;
    /**
     * Такая команда не поддерживается в данном режиме
     */
    public static final int COMMAND_NOT_SUPPORTED = 0x37;
    /**
     * Переполнение буфера печати
     */
    public static final int BUFFER_IS_FULL = 0x4b;
    /**
     * Открыта смена, но 24 часа истекли
     */
    public static final int SESSION_TOO_OLD = 0x4e;
    /**
     * Предыдущая команда не завершена
     */
    public static final int EXEC_PREV_CMD = 0x50;
    /**
     * Ожидание продолжения печати
     */
    public static final int WAIT_CONTINUE_PRINT = 0x58;

    private int error;

    public Result(int error) {
        this.error = error;
    }

    public Result(int error, T obj) {
        this.error = error;
        data = obj;
    }

    public boolean isOk() {
        return error == OK;
    }

    public int getError() {
        return error;
    }

    /**
     * Remains null when the one-argument constructor is used, so callers must not assume a payload
     * exists.
     */
    private T data;

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{" + "error=" + error + ", data=" + data + '}';
    }
    
}
