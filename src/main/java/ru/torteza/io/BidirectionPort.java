package ru.torteza.io;

import java.io.IOException;

import ru.torteza.io.serial.Flush;

/**
 * Порт для чтения и записи.
 */
public abstract class BidirectionPort extends BasePort {

    public BidirectionPort(String name) {
        super(name);
    }

    /**
     * Сбрасывает буферы порта. Здесь отбрасываются принятые, но не прочитанные байты;
     * последовательный порт сбрасывает буферы драйвера сам.
     */
    public void flush(final Flush flush) throws IOException {
        while (avaliable() > 0) {
            tryRead();
        }
    }
}
