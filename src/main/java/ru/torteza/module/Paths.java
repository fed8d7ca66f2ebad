package ru.torteza.module;

import ru.torteza.system.util.PathUtils;

/**
 * Папки данных модулей ввода в домашней директории программы.
 */
public class Paths {

    private Paths() {
    }

    /**
     * Сценарии услуг (&lt;код услуги&gt;[_&lt;язык&gt;].xml).
     */
    public static String getScenarioPath() {
        return PathUtils.getAppHome() + "/resources/scenario";
    }

    /**
     * Кодировки (таблицы) сценариев.
     */
    public static String getEncodePath() {
        return PathUtils.getAppHome() + "/resources/encode";
    }

    /**
     * Данные полей с автодополнением.
     */
    public static String getAutoCompletePath() {
        return PathUtils.getAppHome() + "/resources/autocomplete";
    }
}
