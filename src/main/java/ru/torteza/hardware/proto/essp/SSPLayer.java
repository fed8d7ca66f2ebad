package ru.torteza.hardware.proto.essp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Plain SSP framing: STX 0x7F, SEQ (sequence bit 0x80 plus slave id), LEN, DATA (command and
 * parameters), CRC-16 low byte first. After STX every 0x7F is sent twice. The reply has the same
 * layout; its DATA (status and data) is returned.
 */
public class SSPLayer implements TransportLayer {

    private static final int STX = 0x7F;
    private static final int SYNC = 0x11;
    private static final int ATTEMPTS = 3;

    private SerialPort port;
    private Crc16 crc16;
    private Logger log;
    private int seq = 0x80;

    public SSPLayer(SerialPort port, Crc16 crc16, Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort");
        }
        if (crc16 == null) {
            throw new NullPointerException("Crc16");
        }
        this.port = port;
        this.crc16 = crc16;
        this.log = log;
    }

    @Override
    public byte[] sendPacket(int cmd, byte[] data, int slaveId) throws IOException {
        return sendPacket(cmd, data, slaveId, 1000);
    }

    /**
     * A new command toggles the sequence bit; a retry after a failed exchange keeps it, so the
     * device answers it again without running the command twice. SYNC sets the bit so that the
     * next command goes with it cleared.
     */
    @Override
    public synchronized byte[] sendPacket(int cmd, byte[] data, int slaveId, int timeout) throws IOException {
        if (cmd == SYNC) {
            seq = 0x80;
        }
        int address = seq | (slaveId & 0x7F);
        byte[] packet = new byte[(data == null ? 0 : data.length) + 6];
        packet[0] = (byte) STX;
        packet[1] = (byte) address;
        packet[2] = (byte) (packet.length - 5);
        packet[3] = (byte) cmd;
        if (data != null) {
            System.arraycopy(data, 0, packet, 4, data.length);
        }
        int crc = crc16.makeCrc16(packet, 1);
        packet[packet.length - 2] = (byte) (crc & 0xFF);
        packet[packet.length - 1] = (byte) ((crc >> 8) & 0xFF);

        ByteArrayOutputStream stuffed = new ByteArrayOutputStream();
        stuffed.write(STX);
        for (int i = 1; i < packet.length; i++) {
            stuffed.write(packet[i]);
            if (BU.c(packet[i]) == STX) {
                stuffed.write(STX);
            }
        }
        byte[] request = stuffed.toByteArray();

        IOException last = null;
        for (int i = 0; i < ATTEMPTS; i++) {
            try {
                port.flush(Flush.RxTx);
                log.debug(">> " + BU.toString(request));
                port.setTimeout(timeout);
                port.write(request);
                byte[] result = readPacket(address);
                seq ^= 0x80;
                return result;
            } catch (IOException ex) {
                log.debug("SSP exchange failed, attempt " + (i + 1) + ": " + ex.getMessage());
                last = ex;
            }
        }
        throw new IOException("No SSP answer in " + ATTEMPTS + " attempts", last);
    }

    private byte[] readPacket(int address) throws IOException {
        port.read(1, (byte) STX, 255);
        int seqId = readStuffed();
        int len = readStuffed();
        byte[] packet = new byte[len + 5];
        packet[0] = (byte) STX;
        packet[1] = (byte) seqId;
        packet[2] = (byte) len;
        for (int i = 3; i < packet.length; i++) {
            packet[i] = (byte) readStuffed();
        }
        log.debug("<< " + BU.toString(packet));
        if (!crc16.checkCrc16(packet, 1)) {
            throw new IOException("Wrong CRC: " + BU.toString(packet));
        }
        if (seqId != address) {
            throw new IOException("Answer to another packet: " + BU.toHex(seqId) + ", expected " + BU.toHex(address));
        }
        byte[] result = new byte[len];
        System.arraycopy(packet, 3, result, 0, len);
        return result;
    }

    private int readStuffed() throws IOException {
        int b = port.readByte();
        if (b == STX && port.readByte() != STX) {
            throw new IOException("Unexpected STX inside a packet");
        }
        return b;
    }
}
