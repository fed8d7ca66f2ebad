/*
 * Pairs a result code with a description; isError counts any nonzero code as failure, so
 * ConnectionState.ERROR (-1) is an error as well as a nonzero exit code.
 */
package ru.torteza.ppp;

/**
 * Итог операции с соединением: 0 - успех, иначе код ошибки (код завершения команды)
 */
public class OperationResult {
    public static final int OK = 0;

    private int result;
    private String description;

    public OperationResult(int result, String description) {
        this.result = result;
        this.description = description;
    }

    public int getResult() {
        return result;
    }

    public boolean isError() {
        return result != OK;
    }

    @Override
    public String toString() {
        return "OperationResult{" + "result=" + result + ", description=" + description + '}';
    }
}
