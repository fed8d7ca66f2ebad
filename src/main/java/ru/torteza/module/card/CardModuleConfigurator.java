/*
 * Builds the bank card module from resources/card-module.properties under the given home
 * directory. The constructor loads the whole property set, reads the card-reader-only flag and
 * passes all the properties to a new CardModuleManager. start then launches that manager with the
 * card reader, PIN pad and emergency listeners. If the file is missing or unreadable, the
 * constructor throws IOException and no configurator is created.
 */
package ru.torteza.module.card;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * Создает модуль банковских карт по настройкам &lt;app.home&gt;/resources/card-module.properties.
 * Без файла настроек модуля нет (конструктор бросает исключение).
 */
public class CardModuleConfigurator {

    private final CardModuleManager manager;
    private final boolean cardReaderOnly;
    private final List<Thread> threads = new ArrayList<Thread>();
    private final Logger log;

    public CardModuleConfigurator(File home, Logger log) throws IOException {
        this.log = log;
        File f = new File(home, "resources" + File.separator + "card-module.properties");
        Properties p = new Properties();
        // FileInputStream throws here if the file is missing; once the stream is open, the finally
        // block closes it even when load fails.
        InputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        // A missing key falls back to "false". Boolean.parseBoolean gives true only for "true" in
        // any letter case.
        cardReaderOnly = Boolean.parseBoolean(p.getProperty("card-reader-only", "false"));
        manager = new CardModuleManager(p);
        log.info("Настройки модуля банковских карт: " + f.getAbsolutePath());
    }

    public void start(DeviceStateListener readerListener, DeviceStateListener pinPadListener, EmergencyEventListener emergencyListener) {
        manager.start(readerListener, pinPadListener, emergencyListener);
        log.info("Модуль банковских карт запущен");
    }

    public CardModuleManager getManager() {
        return manager;
    }

    public List<Thread> getThreads() {
        return threads;
    }

    public boolean isCardReaderOnly() {
        return cardReaderOnly;
    }
}
