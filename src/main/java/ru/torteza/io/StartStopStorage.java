/*
 * Collects one frame that begins with a start byte and ends with a stop byte, optionally followed
 * by a fixed number of trailing bytes read straight from the port. BasePort.read(Storage) passes
 * bytes one at a time. Bytes before start are counted as garbage against depth. Once start is
 * seen, every byte is buffered until stop, after which add returns false and getResult returns the
 * frame.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.utils.BU;

/**
 * Хранилище данных, которые начинаются с определённого байта (start), и завершаются
 * другим (stop), пример: 57 20 27 30 44 57 46 58 56 4C 45 03 - тут стартовый 57, а 03 - стоповый
 */
public class StartStopStorage implements Storage {

    private final List<Byte> buf = new LinkedList<Byte>();

    /**
     * Bytes skipped before the start byte. The list is created lazily and never cleared, so the
     * depth limit counts over the object's lifetime.
     */
    private List<Byte> garbage = null;

    private final byte start;

    private final int depth;

    private final int maxLen;

    private final byte stop;

    private final int add;

    public StartStopStorage(final byte start, final byte stop, final int add) {
        // Defaults allow up to 24 skipped bytes and a frame of up to 128 bytes.
        this(start, 24, 128, stop, add);
    }

    public StartStopStorage(final byte start, final int depth, final int maxLen, final byte stop, final int add) {
        if (depth <= 0 || depth > 255) {
            throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
        }
        if (maxLen <= 0) {
            throw new IllegalArgumentException("MaxLen is wrong: " + maxLen + ", value must be positive");
        }
        if (add < 0 || add > 16) {
            throw new IllegalArgumentException("Add is wrong: " + add + ", value must be in range [0..16]");
        }
        this.start = start;
        this.depth = depth;
        this.maxLen = maxLen;
        this.stop = stop;
        this.add = add;
    }

    @Override
    public boolean add(final byte b, final BasePort port) throws IOException {
        if (buf.isEmpty()) {
            if (b == start) {
                buf.add(b);
            } else {
                if (garbage == null) {
                    garbage = new LinkedList<Byte>();
                }
                garbage.add(b);
                // Throws only once depth is exceeded, e.g. depth 24 allows 24 skipped bytes and
                // fails on the 25th.
                if (garbage.size() > depth) {
                    throw new IOException("Can't find start byte " + BU.toHex(start) + ", readed: " + BU.toString(garbage));
                }
            }
        } else {
            buf.add(b);
            if (b == stop) {
                if (add > 0) {
                    // The tail is read in one blocking call on the port, not through add, so those
                    // bytes are never compared with stop or counted against maxLen.
                    final byte[] tail = port.read(add);
                    for (byte tb : tail) {
                        buf.add(tb);
                    }
                }
                return false;
            }
            // The length check comes after the stop test, so with maxLen 128 a stop byte arriving
            // as the 129th byte still ends the frame, while any other 129th byte throws.
            if (buf.size() > maxLen) {
                throw new IOException("Value is too long: " + BU.toString(buf));
            }
        }
        return true;
    }

    @Override
    public byte[] getResult() {
        return BU.convert(buf);
    }
}
