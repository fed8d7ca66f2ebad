package ru.torteza.input.model.screen.description;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.screen.ButtonInit;

/**
 * The screen where the entered data are confirmed; type "confirm", with the buttons Prev, Exit and
 * Next unless set otherwise.
 */
public class ConfirmScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    public ConfirmScreenDescription() {
        super("confirm");
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        setButtons(buttons);
    }
}
