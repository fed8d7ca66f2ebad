package ru.torteza.system.util;

import java.awt.Font;
import java.io.File;

import org.apache.log4j.Logger;

/**
 * Загрузка шрифтов TrueType из файлов программы.
 */
public class FontLoader {

    private FontLoader() {
    }

    /**
     * Шрифт из файла в домашней директории программы (-Dapp.home).
     * @param name имя файла шрифта, например "ktf.ttf"
     * @return шрифт размера 1, null если файла нет или он не читается
     */
    public static Font fromBasePath(String name) {
        File file = new File(PathUtils.getAppHome(), name);
        if (!file.isFile()) {
            Logger.getLogger("app").warn("Нет файла шрифта " + file.getAbsolutePath());
            return null;
        }
        try {
            return Font.createFont(Font.TRUETYPE_FONT, file);
        } catch (Exception ex) {
            Logger.getLogger("app").error("Ошибка при загрузке шрифта " + file.getAbsolutePath(), ex);
            return null;
        }
    }
}
