package ru.torteza.system.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Иконки из classpath.
 */
public class ResourceLoader {

    /**
     * @return null, если ресурса нет
     */
    public static Icon getIcon(String path) {
        URL url = ResourceLoader.class.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
