/*
 * Scenario step that moves the terminal to another screen. It replaces ${...} in the screen name
 * with values from the context and passes the name, together with the context's data map, to the
 * environment.
 */
package ru.torteza.input.model.advanced.actions.simple;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Переход сценария к экрану (или к "pay", "exit", "previous") с данными контекста.
 */
public class ShowScreen implements ActionElement {

    public static final long serialVersionUID = 0L;

    private final String screen;

    public ShowScreen(String screen) {
        this.screen = screen;
    }

    public String getScreen() {
        return screen;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // Does not call context.execute, so the current sequence stops here. Example: for the
        // screen "step_${n}", n = 2 shows "step_2", and a missing n gives "step_".
        context.getEnvironment().showScreen(ContextHelper.replaceParams(screen, context), context.getData());
    }

    @Override
    public String toString() {
        return "ShowScreen{screen=" + screen + '}';
    }
}
