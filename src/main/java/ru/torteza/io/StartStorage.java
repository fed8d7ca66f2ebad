/*
 * Collects a fixed-length frame that starts with any one of a set of marker bytes. Bytes not in
 * the set are kept as garbage and counted against depth. The first marker byte triggers a single
 * blocking port.read for the remaining needs-1 bytes and builds the result with the marker first.
 * That makes add return false, so BasePort.read(Storage) stops. Before a marker arrives, getResult
 * returns null.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.torteza.io.utils.BU;

/**
 * Хранилище данных, которые начинаются с определённого байта (start),
 * и имеют фиксированную длину.
 */
public class StartStorage implements Storage {

    private static final int DEFAULT_DEPTH = 24;

    private byte[] res;

    private List<Byte> garbage;

    /**
     * Accepted first bytes; as a set, duplicates in the array collapse and their order does not
     * matter.
     */
    private final Set<Byte> targets;

    private final int needs;

    private final int depth;

    /**
     * Single-marker form with the default depth of 24 skipped bytes.
     */
    public StartStorage(final byte start, final int needs) {
        this(start, needs, DEFAULT_DEPTH);
    }

    public StartStorage(final byte start, final int needs, final int depth) {
        if (needs <= 0) {
            throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
        }
        if (depth <= 0 || depth > 255) {
            throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
        }
        this.targets = new HashSet<Byte>();
        this.targets.add(start);
        this.needs = needs;
        this.depth = depth;
    }

    public StartStorage(final byte[] trgs, final int needs) {
        this(trgs, needs, DEFAULT_DEPTH);
    }

    public StartStorage(final byte[] trgs, final int needs, final int depth) {
        if (trgs == null || trgs.length == 0) {
            throw new IllegalArgumentException("Targets must be filled");
        }
        if (needs <= 0) {
            throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
        }
        if (depth <= 0 || depth > 255) {
            throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
        }
        this.targets = new HashSet<Byte>();
        for (byte b : trgs) {
            this.targets.add(b);
        }
        this.needs = needs;
        this.depth = depth;
    }

    @Override
    public boolean add(final byte b, final BasePort port) throws IOException {
        // The marker test runs before the garbage count, so a marker arriving right after depth
        // skipped bytes is still accepted.
        if (targets.contains(b)) {
            if (needs > 1) {
                // Example: needs 5 reads 4 more bytes in one call and returns the marker followed
                // by those four.
                final byte[] oth = port.read(needs - 1);
                res = new byte[needs];
                res[0] = b;
                System.arraycopy(oth, 0, res, 1, oth.length);
            } else {
                res = new byte[] {b};
            }
            return false;
        }
        if (garbage == null) {
            garbage = new LinkedList<Byte>();
        }
        garbage.add(b);
        // Fails on the first skipped byte beyond depth, e.g. depth 24 throws on the 25th
        // non-marker byte.
        if (garbage.size() > depth) {
            throw new IOException("Can't find start byte " + BU.toStringEx(targets) + ", readed: " + BU.toString(garbage));
        }
        return true;
    }

    @Override
    public byte[] getResult() {
        return res;
    }
}
