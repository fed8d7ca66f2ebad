/*
 * Classifies the OS name from SystemProp by case-insensitive substring, so "Windows 10" becomes
 * WINDOWS; linux is tested first, and a null or any other name gives UNKNOWN.
 */
package ru.torteza.system.util;

import ru.torteza.app.configuration.SystemProp;

/**
 * Определение операционной системы
 */
public class OsDetector {

    public static final int UNKNOWN = 0;
    public static final int LINUX = 1;
    public static final int WINDOWS = 2;

    private OsDetector() {
    }

    /**
     * @return 1 - linux, 2 - windows, 0 - другая
     */
    public static int current() {
        String os = SystemProp.getOSName();
        if (os == null) {
            return UNKNOWN;
        }
        os = os.toLowerCase();
        if (os.contains("linux")) {
            return LINUX;
        }
        if (os.contains("windows")) {
            return WINDOWS;
        }
        return UNKNOWN;
    }
}
