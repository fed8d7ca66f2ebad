package ru.torteza.system.util;

import java.io.File;

import ru.torteza.app.configuration.SystemProp;

/**
 * Пути к файлам программы относительно ее домашней директории (-Dapp.home)
 */
public class PathUtils {

    private PathUtils() {
    }

    /**
     * Получить путь к установленной программе
     */
    public static String getAppHome() {
        return SystemProp.getAppHome();
    }

    /**
     * Путь относительно домашней директории, path начинается с разделителя, например "/log/a.log"
     */
    public static String getPath(String path) {
        return getAppHome() + path;
    }

    /**
     * Файл в домашней директории
     */
    public static File getFilePath(String name) {
        return new File(getAppHome(), name);
    }

    /**
     * Директория с файлами прошивок устройств
     */
    public static String getFirmwaresPath() {
        return getAppHome() + File.separator + "firmwares";
    }
}
