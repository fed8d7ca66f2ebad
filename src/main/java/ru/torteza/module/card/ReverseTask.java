/*
 * Makes up to ATTEMPTS calls to CardModuleStore.reverseNow and stops at the first success. After a
 * false result or an exception, it logs the failed attempt and sleeps for PAUSE before trying
 * again.
 */
package ru.torteza.module.card;

import org.apache.log4j.Logger;

/**
 * Сторнирует последнюю операцию модуля карт; при неудаче повторяет несколько раз. Пока сторно не
 * выполнено, CardModuleStore.isNeedReverse() возвращает true.
 */
public class ReverseTask implements Runnable {

    private static final Logger log = Logger.getLogger("pay");

    private static final int ATTEMPTS = 3;
    /**
     * 10000 ms is 10 s. The sleep also follows the third failure, so a run that fails every time
     * takes at least 30 s.
     */
    private static final long PAUSE = 10000L;

    @Override
    public void run() {
        for (int i = 1; i <= ATTEMPTS; i++) {
            try {
                if (CardModuleStore.getInstance().reverseNow()) {
                    log.info("Reverse done");
                    return;
                }
            } catch (Exception e) {
                log.error(e, e);
            }
            log.info("Reverse failed, attempt " + i);
            try {
                Thread.sleep(PAUSE);
            } catch (InterruptedException e) {
                // Interruption during the pause ends the task with no further tries; the flag file
                // stays, so isNeedReverse still reports a pending reversal.
                return;
            }
        }
    }
}
