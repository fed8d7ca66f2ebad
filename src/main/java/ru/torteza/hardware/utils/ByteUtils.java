package ru.torteza.hardware.utils;

import java.util.List;

import ru.torteza.io.utils.BU;

public class ByteUtils extends BU {

    /**
     * Appends every byte of data to the end of list.
     */
    public static void add(List<Byte> list, byte[] data) {
        for (byte b : data) {
            list.add(b);
        }
    }
}
