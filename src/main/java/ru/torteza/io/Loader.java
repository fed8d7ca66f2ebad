package ru.torteza.io;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Загружает нативную библиотеку портов (libioport.so), один раз на всё приложение.
 * <br>
 * Сначала ищет её в java.library.path, затем в папке native/ рядом с jar-файлом
 * программы (или рядом с папкой классов), например target/native/ для target/TerminalDaemon.jar.
 * Если библиотека не найдена, это пишется в журнал, а вызов нативного метода порта
 * даст UnsatisfiedLinkError.
 */
public abstract class Loader {

    private static final String LIBRARY = "ioport";

    static {
        load();
    }

    private static void load() {
        try {
            System.loadLibrary(LIBRARY);
            return;
        } catch (UnsatisfiedLinkError e) {
            // ищем рядом с программой
        }
        File lib = null;
        try {
            File home = new File(Loader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            lib = new File(new File(home, "native"), System.mapLibraryName(LIBRARY));
            System.load(lib.getAbsolutePath());
        } catch (Throwable e) {
            Logger.getLogger(Loader.class).error("Не удалось загрузить библиотеку портов " + LIBRARY
                    + " (java.library.path=" + System.getProperty("java.library.path") + ", " + lib + "): " + e);
        }
    }
}
