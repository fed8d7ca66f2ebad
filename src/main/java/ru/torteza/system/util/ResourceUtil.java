package ru.torteza.system.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Список портов, которые не надо сканировать: по одному имени порта в строке.
     * @param fileName файл списка; null - resources/ports.blacklist в домашней директории
     * @return имена портов, пустой набор если файла нет
     */
    public static Set<String> getPortsBlacklist(String fileName) {
        Set<String> result = new LinkedHashSet<String>();
        File file = fileName != null ? new File(fileName)
                : new File(PathUtils.getAppHome() + File.separator + "resources" + File.separator + "ports.blacklist");
        if (file.isFile()) {
            try {
                for (String line : FileUtils.readLines(file, "UTF-8")) {
                    if (!line.trim().isEmpty()) {
                        result.add(line.trim());
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger("app").error("Ошибка при чтении " + file.getAbsolutePath(), ex);
            }
        }
        return result;
    }
}
