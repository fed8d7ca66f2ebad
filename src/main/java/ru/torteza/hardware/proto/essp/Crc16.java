package ru.torteza.hardware.proto.essp;

/**
 * SSP CRC-16: polynomial 0x8005, seed 0xFFFF, no reflection. The CRC covers the bytes from offset
 * up to the last two, which hold it low byte first.
 */
public class Crc16 {

    public int makeCrc16(byte[] data, int offset) {
        int crc = 0xFFFF;
        for (int i = offset; i < data.length - 2; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public boolean checkCrc16(byte[] data, int offset) {
        int crc = makeCrc16(data, offset);
        return (data[data.length - 2] & 0xFF) == (crc & 0xFF) && (data[data.length - 1] & 0xFF) == (crc >> 8);
    }
}
