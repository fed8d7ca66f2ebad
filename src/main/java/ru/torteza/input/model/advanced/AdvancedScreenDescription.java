/*
 * An immutable pair made of a screen description and the action map for its buttons. It is
 * Serializable, so both parts must also be serializable for a screen to be serialized.
 */
package ru.torteza.input.model.advanced;

import java.io.Serializable;

import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Экран сценария: описание экрана и действия его кнопок.
 */
public class AdvancedScreenDescription implements Serializable {

    public static final long serialVersionUID = 0L;

    private final ScreenDescription description;
    private final ActionMap actionMap;

    public AdvancedScreenDescription(ScreenDescription description, ActionMap actionMap) {
        this.description = description;
        this.actionMap = actionMap;
    }

    public ScreenDescription getDescription() {
        return description;
    }

    public ActionMap getActionMap() {
        return actionMap;
    }

    @Override
    public String toString() {
        // Prints only the description's type, not the whole description. It calls getType
        // directly, so a null description makes toString throw a NullPointerException.
        return "AdvancedScreenDescription{type=" + description.getType() + ", actionMap=" + actionMap + '}';
    }
}
