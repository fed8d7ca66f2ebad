/*
 * Immutable outcome of a report command: a numeric result code, an error flag and a message, all
 * fixed at construction and shown by toString.
 */
package ru.torteza.hardware.device.print.kkm;

public class ReportResult {

    private final int result;
    private final boolean error;
    private final String message;

    public ReportResult(int result, boolean error, String message) {
        this.result = result;
        this.error = error;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getResult() {
        return result;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return "ReportResult[result=" + result + ",is-error=" + error + ",message=" + message + "]";
    }
}
