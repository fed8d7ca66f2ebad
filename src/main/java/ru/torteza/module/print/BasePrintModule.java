/*
 * Base for print modules. print logs the localized entry message, registers the module as the
 * current one in the shared context, then calls the subclass's _print. The type is always 11, the
 * inactivity timeout is -1 and cancel does nothing.
 */
package ru.torteza.module.print;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

public abstract class BasePrintModule implements PrintModule {
    
    protected ApplicationContext context;
    
    public BasePrintModule(ApplicationContext context) {
        this.context = context;
    }


    @Override
    public final void print(Environment environment) {
        Logger.getLogger("pay").info(B.get("Module.print", environment.getLocale()));

        // Set before _print, so the context already points at this module while the subclass runs.
        context.setModule(this);
        _print(environment);
    }


    /**Вывод чека на печать.
     * 
     * @param environment окружение действий пользователя
     */
    protected abstract void _print(Environment environment);

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public int getInactivityTimeout() {
        return -1;
    }

    @Override
    public void cancel(Intent intent) {
        // Ignore
    }
}
