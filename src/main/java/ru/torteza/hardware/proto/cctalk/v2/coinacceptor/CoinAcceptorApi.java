package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.CoreApi;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Coin acceptor commands over the inherited connection. Each method sends one header and decodes
 * bytes from the reply, so a reply shorter than the bytes read throws
 * ArrayIndexOutOfBoundsException.
 */
public class CoinAcceptorApi extends CoreApi {

    public CoinAcceptorApi(SerialPort cp, Logger log, int dest) {
        super(cp, log, dest);
    }


    /**
     * Request status
     * f 248
     *
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int requestStatus() throws IOException, NakException, BusyException {
        // Header 0xF8 is 248. Only the first reply byte is returned.
        byte[] data = conn.sendMessage(0xF8);
        return BU.c(data[0]);
    }


    /**
     * Request polling priority
     * f 249
     *
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public PoolingPriority requestPoolingPriority() throws IOException, NakException, BusyException {
        // Header 0xF9 is 249. Byte 0 is the unit code and byte 1 is the value, in the
        // constructor's order, so the reply needs two bytes.
        byte[] data = conn.sendMessage(0xF9);
        return new PoolingPriority(BU.c(data[0]), BU.c(data[1]));
    }


    /**
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int requestDatabaseVersion() throws IOException, NakException, BusyException {
        // Header 0xF3 is 243. The version is the first reply byte.
        byte[] data = conn.sendMessage(0xF3);
        return BU.c(data[0]);
    }


    /**
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public void testSolenoids(int bm) throws IOException, NakException, BusyException {
        // Header 0xF0 is 240. The bitmask goes through conv, like the other single-argument
        // commands.
        conn.sendMessage(0xF0, conv(bm));
    }


    /**
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public void testOutputLines(int bm) throws IOException, NakException, BusyException {
        // Header 0xEE is 238.
        conn.sendMessage(0xEE, conv(bm));
    }


    /**
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public byte[] readInputLines() throws IOException, NakException, BusyException {
        // Header 0xED is 237. The reply is returned as received, with no length check. The counter
        // methods below null-check replies of this same flag form.
        return conn.sendMessage(0xED, true);
    }


    /**
     * Read optical states
     *
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int readOptoStates() throws IOException, NakException, BusyException {
        // Header 0xEC is 236. The reply carries one state byte.
        return BU.c(conn.sendMessage(0xEC)[0]);
    }


    /**
     * Modify inhibit status
     * f 231
     *
     * @param enableLines
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public void modifyInhibitStatus(int enableLines) throws IOException, NakException, BusyException {
        // Header 0xE7 is 231. The 16 inhibit bits go low byte first, so 0x0102 is sent as 0x02,
        // 0x01, and bits above 15 are dropped.
        conn.sendMessage(0xE7, new byte[]{(byte) (enableLines & 0xFF), (byte) ((enableLines >> 8) & 0xFF)});
    }


    /**
     * Read back state of inhibit lines
     * f 230
     *
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int requestInhibitStatus() throws IOException, NakException, BusyException {
        // Header 0xE6 is 230. Decoding starts at byte 0 of the reply.
        byte[] data = conn.sendMessage(0xE6);
        return BU.csle(data, 0);
    }


    /**
     * Latch output lines
     * f 233
     *
     * @param bitmask
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public void latchOutputLines(int bitmask) throws IOException, NakException, BusyException {
        // Header 0xE9 is 233.
        byte[] data = conn.sendMessage(0xE9, conv(bitmask));
        System.out.println(BU.toString(data));
    }


    /**
     * Perform self check
     * f 232
     *
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public SelfCheckState performSelfCheck() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xE8);
        // Header 0xE8 is 232. The second byte is optional, so extraInfo is null for a one-byte
        // reply.
        return new SelfCheckState(BU.c(data[0]), data.length > 1 ? BU.c(data[1]) : null);
    }

    /* Read buffered credit f 229 */
    public BufferedCredit readBufferedCredit() throws IOException, NakException, BusyException {
        // Header 0xE5 is 229. The reply must hold 11 bytes: an event counter followed by five
        // two-byte event pairs.
        byte[] data = conn.sendMessage(0xE5);
        BufferedCredit bc = new BufferedCredit();
        bc.setEventsCount(data[0] & 0xFF);
        EventPair[] eps = new EventPair[5];
        for (int i = 0; i < 5; i++) {
            // Pair i sits at bytes 2i+1 and 2i+2, so the last pair (i = 4) uses bytes 9 and 10.
            // Masking with 0xFF keeps each value in 0..255.
            EventPair ep = new EventPair(data[i * 2 + 1] & 0xFF, data[i * 2 + 2] & 0xFF);
            eps[i] = ep;
        }
        bc.setEvents(eps);
        return bc;
    }

    /* Modify master inhibit */
    public void modifyMasterInhibitStatus(int enable) throws IOException, NakException, BusyException {
        // Header 0xE4 is 228.
        conn.sendMessage(0xE4, conv(enable));
    }


    /* Request master inhibit status */
    public int requestMasterInhibitStatus() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xE3);
        // Header 0xE3 is 227. The byte is returned without masking, so values 0x80..0xFF arrive as
        // -128..-1.
        return data[0];
    }


    /* 3-byte counters below are little-endian */
    public Integer requestInsertionCounter() throws IOException, NakException, BusyException {
        // Header 0xE2 is 226. A null reply yields null. Otherwise three bytes combine low first,
        // so 0x10, 0x27, 0x00 gives 10000, and the largest value is 16777215.
        byte[] data = conn.sendMessage(0xE2, true);
        if (data != null)
            return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);

        return null;
    }


    public Integer requestAcceptCounter() throws IOException, NakException, BusyException {
        // Header 0xE1 is 225. It uses the same three-byte, low-first layout and null handling as
        // the insertion counter.
        byte[] data = conn.sendMessage(0xE1, true);
        if (data != null)
            return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);

        return null;
    }


    public Integer requestRejectCounter() throws IOException, NakException, BusyException {
        // Header 0xC2 is 194. Decoding is the same as the insertion counter.
        byte[] data = conn.sendMessage(0xC2, true);
        if (data != null)
            return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);

        return null;
    }


    public Integer requestFraudCounter() throws IOException, NakException, BusyException {
        // Header 0xC1 is 193. Decoding is the same as the insertion counter.
        byte[] data = conn.sendMessage(0xC1, true);
        if (data != null)
            return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);

        return null;
    }


    /* Modify sorter override status - f 222 */
    public void modifySorterOverrideStatus(int override) throws IOException, NakException, BusyException {
        // Header 0xDE is 222.
        conn.sendMessage(0xDE, conv(override));
    }


    /* request sorter override status - f 221 */
    public int requestSorterOverrideStatus() throws IOException, NakException, BusyException {
        // Header 0xDD is 221.
        return BU.c(conn.sendMessage(0xDD)[0]);
    }


    /**
     * Set accept limit
     * f 135
     *
     * @param limit
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public void setAcceptLimit(int limit) throws IOException, NakException, BusyException {
        // Header 0x87 is 135.
        byte[] res = conn.sendMessage(0x87, conv(limit));
        System.out.println(BU.toString(res));
    }


    /**
     * Request sorter paths
     *
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int requestSorterPaths(int coinPosition) throws IOException, NakException, BusyException {
        // Header 0xD1 is 209. The coin position is the only argument, and one path byte comes
        // back.
        byte[] res = conn.sendMessage(0xD1, conv(coinPosition));
        return BU.c(res[0]);
    }

    /**
     * Modify sorter paths
     *
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public void modifySorterPaths(int coinPosition, int sorterpath) throws IOException, NakException, BusyException {
        // Header 0xD2 is 210. The position is passed to conv before the path.
        conn.sendMessage(0xD2, conv(coinPosition, sorterpath));
    }


    /**
     * Returns the sorter path any successfully read coin taken to
     *
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public int requestDefaultSorterPath() throws IOException, NakException, BusyException {
        // Header 0xBC is 188.
        byte[] res = conn.sendMessage(0xBC);
        return BU.c(res[0]);
    }


    /**
     * Modify the sorter path any successfully read coin taken to
     */
    public void modifyDefaultSorterPath(int path) throws IOException, NakException, BusyException {
        // Header 0xBD is 189.
        conn.sendMessage(0xBD, conv(path));
    }


    /**
     * Request security settings
     * f 180
     *
     * @return security setting, or null if there is no answer
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public Integer requestSecuritySettings(int coinId) throws IOException, NakException, BusyException {
        // Header 0xB4 is 180. A null reply yields null; otherwise the first byte is returned.
        byte[] res = conn.sendMessage(0xB4, conv(coinId), true, null, null);
        if (res != null)
            return BU.c(res[0]);
        return null;
    }

    /**
     * Modify security settings f 181
     */
    public int modifySecuritySettings(int coinId, int settings) throws IOException, NakException, BusyException {
        // Header 0xB5 is 181. The coin id precedes the settings value, and the first reply byte is
        // returned, or 0 when the reply is a plain acknowledgement with no data.
        byte[] res = conn.sendMessage(0xB5, conv(coinId, settings));
        return res.length > 0 ? BU.c(res[0]) : 0;
    }

    /**
     * Read coin ID
     *
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public String requestCoinId(int position) throws IOException, NakException, BusyException {
        // Header 0xB8 is 184.
        byte[] data = conn.sendMessage(0xB8, conv(position));
        try {
            // The reply is decoded with the platform default charset. Six dots mark an empty
            // position and map to null. Any exception while decoding, including from a null reply,
            // also yields null.
            String res = new String(data);
            return "......".equals(res) ? null : res;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Request thermistor reading
     *
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public Integer requestThermistorReading() throws IOException, NakException, BusyException {
        // Header 0xAD is 173. A null reply yields null; otherwise the first byte is returned.
        byte[] res = conn.sendMessage(0xAD, true);
        if (res != null)
            return BU.c(res[0]);
        return null;
    }
}
