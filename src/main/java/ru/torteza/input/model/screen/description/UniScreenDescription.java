package ru.torteza.input.model.screen.description;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.screen.ButtonInit;

/**
 * A screen of fields of the universal kind ("letter", "digital", "selector" ...), with the
 * buttons Prev, Exit and Next unless set otherwise.
 */
public class UniScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    public UniScreenDescription(String type) {
        super(type);
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        setButtons(buttons);
    }
}
