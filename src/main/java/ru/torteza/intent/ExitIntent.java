package ru.torteza.intent;

import ru.torteza.app.context.ApplicationContext;

/**
 * Exit to the main menu; type 0 (the default) is an exit on timeout, 2 an exit asked by the user.
 */
public class ExitIntent implements Intent {

    private final ApplicationContext context;
    private final int type;

    public ExitIntent(ApplicationContext context) {
        this(context, 0);
    }

    public ExitIntent(ApplicationContext context, int type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public void process() {
        context.toMainMenu();
    }

    @Override
    public int getType() {
        return type;
    }
}
