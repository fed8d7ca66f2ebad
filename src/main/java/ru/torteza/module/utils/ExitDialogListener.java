/*
 * Dialog listener that cancels the given module with a null intent whenever the dialog closes,
 * whatever the user case.
 */
package ru.torteza.module.utils;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.Module;

/**
 * Закрытие диалога ошибки завершает модуль (выход в главное меню).
 */
public class ExitDialogListener implements DialogListener {

    private final Module module;

    public ExitDialogListener(Module module) {
        this.module = module;
    }

    @Override
    public void dialogClosed(UserCase userCase) {
        module.cancel(null);
    }
}
