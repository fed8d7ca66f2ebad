/*
 * Holds one process-wide CashDispenser in a static field: getInstance returns null until
 * setInstance runs, and any second setInstance call throws IllegalStateException, even if the
 * first call passed null.
 */
package ru.torteza.application.cdm;

import ru.torteza.hdw.dev.cashdisp.CashDispenser;

/*
 * Хранилище единственного экземпляра диспенсера; задаётся только один раз.
 */
public class Cdm {
    private static CashDispenser instance;

    public static CashDispenser getInstance() {
        return instance;
    }

    public static void setInstance(CashDispenser cashDispenser) {
        if (instance != null){
            throw new IllegalStateException("Instance already set");
        }

        instance = cashDispenser;
    }
}
