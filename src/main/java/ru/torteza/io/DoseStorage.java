/*
 * Splits an incoming byte stream into fixed-size chunks and hands each completed chunk to a
 * consumer. BasePort.read(Storage) feeds one byte per add call and keeps reading while add returns
 * true; this add always returns true, so reading goes on until the port read throws.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.utils.BU;

/**
 * Хранилище для данных, которые чередуются фиксированным количеством
 * байт.
 */
public class DoseStorage implements Storage {

    public static interface Consumer {

        void onDose(final byte[] dose);
    }

    private final int doseSize;

    private final int waitDuration;

    private final int totalTimeout;

    private final List<Byte> bytes;

    private Consumer consumer;

    public DoseStorage(int doseSize, int waitDuration,
            int totalTimeout, Consumer consumer) {
        this.bytes = new LinkedList<Byte>();
        this.doseSize = doseSize;
        this.waitDuration = waitDuration;
        this.totalTimeout = totalTimeout;
        this.consumer = consumer;
    }

    @Override
    public boolean add(byte b, BasePort port) throws IOException {
        bytes.add(b);
        // Only an exact size match delivers a chunk, e.g. doseSize 4 delivers after bytes 4, 8 and
        // 12; a size of zero or less never matches and the list only grows.
        if (bytes.size() == doseSize) {
            consumer.onDose(BU.convert(bytes));
            bytes.clear();
        }
        return true;
    }

    //Всегда null, результат не нужен, у нас пассивное считывание
    @Override
    public byte[] getResult() {
        return null;
    }

}
