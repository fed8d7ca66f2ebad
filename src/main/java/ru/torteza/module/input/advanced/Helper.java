package ru.torteza.module.input.advanced;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.gui2.screen.ActionType;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Кнопки экрана сценария по его действиям.
 */
public class Helper {

    private Helper() {
    }

    /**
     * Одна кнопка на каждый тип действия экрана, с заголовком действия.
     */
    public static ScreenDescription processButtons(ScreenDescription sd, ActionMap map) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        for (Action a : map.getActions()) {
            buttons.put(a.getType(), new ButtonInit(a.getTitle()));
        }
        sd.setButtons(buttons);
        return sd;
    }

    /**
     * Как processButtons, но кнопка "Далее" выключена (данные приходят со сканера).
     */
    public static ScreenDescription processButtonsDisableNext(ScreenDescription sd, ActionMap map) {
        processButtons(sd, map);
        for (Map.Entry<String, ButtonInit> e : sd.getButtons().entrySet()) {
            if (ActionType.isNext(e.getKey())) {
                e.getValue().setEnable(false);
            }
        }
        return sd;
    }
}
