package ru.torteza.hardware.proto.essp;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Bill validator commands (NV200 and kin) over a plain or an encrypted SSP layer. A reply whose
 * status is not OK gives SSPException with the message of its code.
 */
public class Nv200Api {

    private TransportLayer layer;
    private int slaveId;
    private int proto;
    private Logger log;

    public Nv200Api(TransportLayer layer, int slaveId, int proto, Logger log) {
        if (layer == null) {
            throw new NullPointerException("TransportLayer");
        }
        this.layer = layer;
        this.slaveId = slaveId;
        this.proto = proto;
        this.log = log;
    }

    /**
     * Setup request. The reply holds unit type, firmware (4 chars), country (3), value multiplier
     * (3 bytes, high first), channel count n, n channel values, n security levels, the real value
     * multiplier (3), the protocol version and, from version 6 on, n country codes and n 4-byte
     * channel values.
     */
    public ValidatorSetup getDeviceSetup() throws IOException, SSPException {
        byte[] res = send(0x05, null);
        int unitType = res[0] & 0xFF;
        String firmware = new String(res, 1, 2) + "." + new String(res, 3, 2);
        String country = new String(res, 5, 3);
        int multiplier = ((res[8] & 0xFF) << 16) | ((res[9] & 0xFF) << 8) | (res[10] & 0xFF);
        int count = res[11] & 0xFF;
        int[] secures = new int[count];
        for (int i = 0; i < count; i++) {
            secures[i] = res[12 + count + i] & 0xFF;
        }
        int version = res[15 + 2 * count] & 0xFF;
        Banknote[] banknotes = new Banknote[count];
        for (int i = 0; i < count; i++) {
            if (version >= 6) {
                banknotes[i] = new Banknote(SSPUtils.byteToInt(res, 16 + 5 * count + 4 * i, 4),
                        new String(res, 16 + 2 * count + 3 * i, 3));
            } else {
                banknotes[i] = new Banknote(res[12 + i] & 0xFF, country);
            }
        }
        return new ValidatorSetup(unitType, firmware, country, banknotes, secures, multiplier, version);
    }

    public void enable() throws IOException, SSPException {
        send(0x0A, null);
    }

    public void disable() throws IOException, SSPException {
        send(0x09, null);
    }

    /**
     * Bit n-1 of mask enables channel n (channels 1 to 16).
     */
    public void setChannelInhibits(int mask) throws IOException, SSPException {
        byte[] data = new byte[2];
        SSPUtils.intToByte(mask, data, 0, 2);
        send(0x02, data);
    }

    /**
     * The events of the poll reply, without the status byte.
     */
    public byte[] poll() throws IOException, SSPException {
        return send(0x07, null);
    }

    public int getLastRejectCode() throws IOException, SSPException {
        return send(0x17, null)[0] & 0xFF;
    }

    /**
     * The reply without its status byte.
     */
    private byte[] send(int cmd, byte[] data) throws IOException, SSPException {
        byte[] res = layer.sendPacket(cmd, data, slaveId);
        int error = SSPUtils.getError(res);
        if (error != Result.OK) {
            String msg = ErrorMessages.get(error);
            log.error(msg);
            throw new SSPException(msg);
        }
        byte[] out = new byte[res.length - 1];
        System.arraycopy(res, 1, out, 0, out.length);
        return out;
    }
}
