package ru.torteza.gui2.screen;

import java.util.Map;

import javax.swing.AbstractButton;

import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Кнопки экрана по его описанию: без набора кнопок (null) показаны все кнопки экрана, иначе
 * кнопка действия показана, только если действие есть среди кнопок описания; подпись - из
 * ButtonInit, иначе подпись скина; доступность - из ButtonInit.
 */
public class ScreenHelper {

    public static void initNext(AbstractButton button, Map<String, ?> buttons, String text) {
        init(button, buttons, ActionType.NEXT, text);
    }

    public static void initButton(AbstractButton button, ScreenDescription sd, String action, String text) {
        init(button, sd == null ? null : sd.getButtons(), action, text);
    }

    private static void init(AbstractButton button, Map<String, ?> buttons, String action, String text) {
        if (button == null) {
            return;
        }
        if (buttons != null && !buttons.containsKey(action)) {
            button.setVisible(false);
            return;
        }
        Object obj = buttons == null ? null : buttons.get(action);
        String title = text;
        boolean enable = true;
        if (obj instanceof ButtonInit) {
            ButtonInit bi = (ButtonInit) obj;
            if (bi.getTitle() != null) {
                title = bi.getTitle();
            }
            enable = bi.isEnable();
        }
        if (button instanceof LabeledClickButton) {
            ((LabeledClickButton) button).getJLabel().setText(title);
        } else {
            button.setText(title);
        }
        button.setEnabled(enable);
        button.setVisible(true);
    }

    /**
     * Описание для первого экрана модуля (first): кнопки "Prev" нет, когда вернуться некуда
     * (canBack false). В остальных случаях описание отдаётся как есть.
     */
    public static ScreenDescription processBack(ScreenDescription sd, boolean first, boolean canBack) {
        if (sd == null || !first || canBack || sd.getButtons() == null || !sd.getButtons().containsKey(ActionType.PREV)) {
            return sd;
        }
        ScreenDescription copy = sd.copy();
        copy.getButtons().remove(ActionType.PREV);
        return copy;
    }
}
