package ru.torteza.hdw.dev.crd;

import java.util.List;

/**
 * Драйвер кардридера: само устройство и потоки драйвера, которые запускает приложение.
 */
public interface CardReaderDriver {

    List<Thread> getThreads();

    CardReader getCardReader();
}
