package ru.torteza.system.util;

public class ThreadUtil {

    private ThreadUtil() {
    }

    /**
     * Пауза без проверяемого исключения. При прерывании флаг прерывания потока восстанавливается,
     * так что циклы вида while (!isInterrupted()) завершаются.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
