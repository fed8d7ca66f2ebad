package ru.torteza.hardware.proto.cctalk.v2.payout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.CoreApi;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Payout device commands, plus a per-address cache of HopperApi instances that share this
 * connection.
 */
public class PayoutApi extends CoreApi {

    private Map<Integer, HopperApi> hApis;

    public PayoutApi(SerialPort cp, Logger log) {
        // The destination address defaults to 3.
        this(cp, log, 0x03);
    }

    public PayoutApi(SerialPort cp, Logger log, int dest) {
        super(cp, log, dest);
        // The port timeout is set to 2000 only after the superclass constructor has run.
        cp.setTimeout(2000);
        hApis = new HashMap<Integer, HopperApi>();
    }

    /**
     * One HopperApi per address is created on first use and reused afterwards. An address outside
     * 3..9 throws in HopperApi, and nothing is cached.
     */
    public HopperApi getHopperApi(int address) {
        HopperApi ha = hApis.get(address);
        if (ha == null) {
            ha = new HopperApi(conn, address, log);
            hApis.put(address, ha);
        }
        return ha;
    }

    /**
     * @param hopperNo
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int requestAbsoluteCount(int hopperNo) throws IOException, NakException, BusyException {
        // Header 0xCF is 207.
        byte[] data = conn.sendMessage(0xCF, conv(hopperNo));
        System.out.println(BU.toString(data));
        return BU.c(data[0]);
    }

    /**
     * @param hopperNo
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int requestCapacity(int hopperNo) throws IOException, NakException, BusyException {
        // Header 0xBA is 186.
        byte[] data = conn.sendMessage(0xBA, conv(hopperNo));
        System.out.println(BU.toString(data));
        return BU.c(data[0]);
    }

    public int requestFloat(int hopperNo) throws IOException, NakException, BusyException {
        // Header 0xAE is 174.
        byte[] data = conn.sendMessage(0xAE, conv(hopperNo));
        System.out.println(BU.toString(data));
        return BU.c(data[0]);
    }


    /**
     * f 171
     *
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public String requestHopperCoin() throws IOException, NakException, BusyException {
        // Header 0xAB is 171. The reply is decoded with the platform default charset.
        byte[] data = conn.sendMessage(0xAB);
        return new String(data);
    }


    /**
     * Command returns a 3 byte counter reflecting the total number of payout commands received by the device from a host.
     *
     * @return counter value
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int requestHopperDispenseCount() throws IOException, NakException, BusyException {
        // Header 0xA8 is 168. Three bytes combine low first, so 0x10, 0x27, 0x00 gives 10000.
        byte[] data = conn.sendMessage(0xA8);
        return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);
    }


    /**
     * request coin position in hopper and its cctalk value
     *
     * @param position
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public String requestCoinHopperValue(int position) throws IOException, NakException, BusyException {
        // Header 0x83 is 131. Only the low byte of position is sent, so 0x105 becomes 0x05. Six
        // dots, or any exception while decoding, yield null.
        byte[] data = conn.sendMessage(0x83, new byte[]{(byte) (position & 0xFF)});
        try {
            String res = new String(data);
            return "......".equals(res) ? null : res;
        } catch (Exception ex) {
            return null;
        }
    }

    public byte[] addressPoll() throws IOException {
        // Header 0xFD is 253.
        return conn.sendSimpleMessage(0xFD);
    }

}
