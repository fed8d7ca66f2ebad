package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.utils.BU;

/**
 * Базовый класс для работы с портом.
 * <br>
 * Port - базовый класс, позволяющий производить открытие,
 * закрытие порта, а так же получить имя и тип порта.
 * <br>
 * BidirectionPort - расширение класса Port,
 * позволяет производить чтение и запись в/из порта.
 *
 * Класс расчитан на работу в отдельном потоке.
 *
 */
public abstract class BasePort extends Loader implements Port {

    //номер устройства, скорее всего указатель на структуру в ОЗУ
    protected int fd;

    //имя устройства
    protected final String name;

    //таймаут
    protected int timeout;

    /**
     * Conctuctor.
     *
     * @param name имя устройства
     */
    public BasePort(String name) {
        // A port without a name is rejected here; name is final and cannot be set later.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("'name' is required");
        }
        this.name = name;
        // Defaults: timeout 100 (milliseconds, per setTimeout) and fd -1, the not-open value that
        // SerialPort.open compares against.
        this.timeout = 100;
        fd = -1;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Close port.
     */
    @Override
    public void close() {

        closeNative();
        // fd is reset after the native close so a later open does not see fd > 0 and report the
        // port as busy.
        fd = -1;
    }

    /**
     * Reopen port.
     */
    @Override
    public void reopen() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {
        // Close first only when the port is open, because SerialPort.open refuses a port that is
        // still open.
        if (isOpen()) {
            close();
        }
        open();
    }

    /**
     * Return port state.
     *
     * @return true if port was open, false - otherwise
     */
    @Override
    public boolean isOpen() {
        return isOpenNative();
    }

    /**
     * Sets a specified timeout value for read or wrate methods, e.g:<br>
     * If this non-zore value, than methods below will block for only timeout milliseconds;<br>
     * 'read' methods will return 0 ot -1 if operation lasts longer than the time-out, say.<br>
     *
     */
    @Override
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * Checks there are bytes avaliable in underlying buffer or not.
     *
     * @return 0 - if no bytes avaliables, <br>
     *      N > 0 - number of avaliables bytes, <br>
     *      -1 - if error occurred (such as "port is not opened", say).
     */
    @Override
    public int avaliable() throws IOException {
        return avaliableNative();
    }

    /**
     * Reads as many as posible bytes from port, not waiting (alway),
     * than one byte will read.
     *
     * @return an array of bytes, read from port (may be null).
     */
    @Override
    public byte[] tryRead() throws IOException {
        return tryReadNative();
    }

    /**
     * Reads up to maxSize bytes from port. Can reads 0 or less than maxSize. Must be > 0.
     *
     * @param maxSize max size of array to be readed, must be > 0.
     *
     * @return an array of bytes, read from port (may be null).
     */
    @Override
    public byte[] tryRead(final int maxSize) throws IOException {
        // Checked here so the native read is never asked for zero or a negative count.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size is wrong: " + maxSize + ", value must be positive");
        }
        return tryReadNative(maxSize);
    }

    /**
    * Reads one ALL bytes from port.
    *
    * @return an array of bytes, read from port (may be null).
    */
    @Override
    public byte[] read() throws IOException {
        //TODO переделать, чтобы не использовать метод с таймаутом,
        //а закрывать порт если нужно остановить чтение
        return readNative();
    }

    /**
    * Reads byte's array from port, blocking until all needs bytes arrived.
    *
    * @param needs how many bytes needs to be in array.
    *
    * @return an array of bytes, read from port (may be null).
    */
    @Override
    public byte[] read(final int needs) throws IOException {
        if (needs <= 0) {
            throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
        }
        return readNative(needs);
    }

    /**
     * Reads byte's array from port, blocking until all needs bytes arrived. Start from byte = 'start'.
     * After 24 attempts frame will not be read and IOException will be throwed.
     * <br>
     * TODO Сделать 24 настроечным параметром.
     *
     * @param needs how many bytes needs to be in array.
     *
     * @return an array of bytes, read from port (may be null).
     */
    @Override
    public byte[] read(final int needs, final byte start) throws IOException {
        // The default search depth is 24 bytes.
        return read(needs, start, 24);
    }

    @Override
    public byte[] read(final int needs, final byte start, final int depth) throws IOException {
        if (needs <= 0) {
            throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
        }
        if (depth <= 0 || depth > 255) {
            throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
        }

        List<Byte> garbage = null;
        // Reads at most depth bytes looking for the start byte. E.g. needs 5 and start is the 3rd
        // byte read: two bytes are dropped, read(4) fetches the rest, and the result is start plus
        // those 4. If none of the depth bytes match, an IOException lists them.
        for (int i = 0; i < depth; i++) {
            final int b = readByte();
            if (b == start) {
                if (needs > 1) {
                    final byte[] oth = read(needs - 1);
                    final byte[] res = new byte[needs];
                    res[0] = start;
                    System.arraycopy(oth, 0, res, 1, oth.length);
                    return res;
                } else {
                    return new byte[] {start};
                }
            }
            // Skipped bytes are kept only for the error message, and the list is created only when
            // one is skipped.
            if (garbage == null) {
                garbage = new LinkedList<Byte>();
            }
            garbage.add(BU.c(b));
        }
        throw new IOException("Can't find start byte " + BU.toHex(start) + ", readed: " + BU.toString(garbage));
    }

    /**
     * Reads byte's array from port, using storage to store bytes and make decisions
     * about it result.
     *
     * @param storage сменяемый объект отвечающий за приём bytes и принятие решения об него значении
     *
     * @return the result collected by the storage
     */
    @Override
    public byte[] read(final Storage storage) throws IOException {
        while (storage.add(read(1)[0], this)) ;
        // This is reached once add returns false. Bytes are fed one at a time through read(1), so
        // a storage can read further bytes from this port itself before answering. A storage that
        // always returns true stops only by exception.
        return storage.getResult();
    }

    /**
     * Reads byte from port, blocking until arrived.
     *
     * @return byte value, read from port.
     */
    @Override
    public int readByte() throws IOException {
        final byte[] res = read(1);
        return BU.c(res[0]);
    }

    /**
     * Write byte's array to port.
     *
     * @param data buffer to write
     */
    @Override
    public void write(final byte... data) throws IOException {
        // A null or empty array is ignored, and the native write is not called.
        if (data != null && data.length > 0) {
            writeNative(data);
        }
    }

    /**
     * Write byte one to port.
     *
     * @param data byte to write
     */
    @Override
    public void write(final byte data) throws IOException {
        writeNative(data);
    }

    private native boolean isOpenNative();

    private native void closeNative();

    private native int avaliableNative() throws IOException;

    private native byte[] tryReadNative() throws IOException;

    private native byte[] tryReadNative(final int maxSize) throws IOException;

    private native byte[] readNative() throws IOException;

    private native byte[] readNative(final int needs) throws IOException;

    private native void writeNative(final byte[] data) throws IOException;

    private native void writeNative(final byte data) throws IOException;

    private static native String getVersionNative();

    protected boolean isInterrupt() {
        // Thread.isInterrupted reads the flag without clearing it, so repeated checks keep seeing
        // the interrupt.
        return Thread.currentThread().isInterrupted();
    }

    public static String getVersion() {
        // This is the Java-side version; getNativeVersion asks the native library for its own.
        return "3.5.0";
    }

    public static String getNativeVersion() {
        return getVersionNative();
    }

}
