package ru.torteza.io;

import java.io.IOException;

/**
 * Приёмник байт для BasePort.read(Storage): решает, когда кадр собран.
 */
public interface Storage {

    /**
     * @return true - нужны ещё байты, false - кадр собран (см. getResult)
     */
    boolean add(byte b, BasePort port) throws IOException;

    byte[] getResult();
}
