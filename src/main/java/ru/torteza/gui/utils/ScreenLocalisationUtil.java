package ru.torteza.gui.utils;

import ru.torteza.gui.bundle.exbb;

public class ScreenLocalisationUtil {

    /**
     * The input text for titleId in the current language (exbb), else the title as given.
     */
    public static String chooseText(String title, String titleId) {
        String text = exbb.getString(titleId);
        return text != null ? text : title;
    }
}
