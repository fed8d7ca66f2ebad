/*
 * Declares the operations of a device port: identification, opening and closing, a read timeout,
 * and several forms of reading and writing bytes.
 */
package ru.torteza.io;

import java.io.IOException;

/**
 * Порт: открытие, закрытие, имя и тип порта, чтение и запись байт.
 */
public interface Port {

    String getName();

    PortType getType();

    /**
     * Краткое описание порта для журналов и сведений об устройстве.
     */
    String asStr();

    /**
     * Besides a plain IOException, opening can fail because the port does not exist, is not of the
     * expected type, or is busy.
     */
    void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

    void close();

    void reopen() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

    boolean isOpen();

    void setTimeout(int timeout);

    int avaliable() throws IOException;

    byte[] tryRead() throws IOException;

    byte[] tryRead(int maxSize) throws IOException;

    byte[] read() throws IOException;

    byte[] read(int needs) throws IOException;

    byte[] read(int needs, byte start) throws IOException;

    byte[] read(int needs, byte start, int depth) throws IOException;

    /**
     * Bytes go one by one to the Storage, which decides when the frame is complete and supplies
     * the result.
     */
    byte[] read(Storage storage) throws IOException;

    int readByte() throws IOException;

    void write(byte... data) throws IOException;

    void write(byte data) throws IOException;
}
