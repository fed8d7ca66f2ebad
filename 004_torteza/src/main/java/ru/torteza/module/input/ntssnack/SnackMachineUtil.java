package ru.torteza.module.input.ntssnack;

import ru.torteza.app.configuration.AppDefaults;
import snack.machine.api.SnackMachine;

/**
 * Снековый автомат терминала: наличие (настройка Snack.machine.present) и связь с контроллером
 * автомата.
 */
public class SnackMachineUtil {

    private SnackMachineUtil() {
    }

    /**
     * Если автомат есть, у SnackMachine появляется экземпляр по умолчанию.
     */
    public static synchronized boolean isSnackMachinePresent() {
        boolean present = AppDefaults.getInstance().getBooleanProperty("Snack.machine.present", false);
        if (present && SnackMachine.getDefaultInstance() == null) {
            SnackMachine.setDefaultInstance(new SnackMachine());
        }
        return present;
    }
}
