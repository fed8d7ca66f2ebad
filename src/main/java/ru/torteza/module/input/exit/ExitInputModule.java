/*
 * Menu item that takes no input: starting it logs the exit and goes to the main menu, and
 * restoring it does the same. Either way, it never shows a screen of its own.
 */
package ru.torteza.module.input.exit;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;

/**
 * Пункт меню "выход": без ввода возвращает в главное меню.
 */
public class ExitInputModule extends BaseInputModule {

    public ExitInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        log.info("Exit to main menu");
        context.toMainMenu();
    }

    protected void _restore() {
        context.toMainMenu();
    }
}
