/*
 * Collects bytes up to and including a stop byte. add returns false on the stop byte so
 * BasePort.read(Storage) ends, and getResult returns everything buffered, stop byte included.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.utils.BU;

/**
 * Хранилище данных, которые заканчиваются на опредлённый байты (stop).
 *
 */
public class StopStorage implements Storage {

    private final List<Byte> buf = new LinkedList<Byte>();

    private final byte stop;

    private final int depth;

    public StopStorage(final byte stop) {
        // Default depth of 255, the largest value the range check allows.
        this(stop, 255);
    }

    public StopStorage(final byte stop, final int depth) {
        if (depth <= 0 || depth > 255) {
            throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
        }
        this.stop = stop;
        this.depth = depth;
    }

    @Override
    public boolean add(final byte b, final BasePort port) throws IOException {
        buf.add(b);
        if (b == stop) {
            return false;
        }
        // The stop test comes first, so the frame may hold depth+1 bytes; e.g. depth 255 accepts a
        // stop byte as the 256th byte and throws if that byte is anything else.
        if (buf.size() > depth) {
            throw new IOException("Can't find stop byte " + BU.toHex(stop) + ", readed: " + BU.toString(buf));
        }
        return true;
    }

    @Override
    public byte[] getResult() {
        return BU.convert(buf);
    }
}
