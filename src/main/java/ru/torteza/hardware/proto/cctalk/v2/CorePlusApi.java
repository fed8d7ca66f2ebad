/*
 * Adds identification and capability queries on the Connection shared with CoreApi, decoding
 * numeric and structured replies here. The last four queries pass checkSupport, so a device that
 * echoes but never answers yields null and nothing is printed. Those four print any reply to
 * standard output and return 0 whenever they return normally.
 */
package ru.torteza.hardware.proto.cctalk.v2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.utils.BU;

public class CorePlusApi {

    private Connection conn;
    private Logger log;

    public CorePlusApi(Connection conn, Logger log) {
        if (conn == null)
            throw new NullPointerException("ccTalkConnection");
        if (log == null)
            throw new NullPointerException("Logger");
        this.conn = conn;
        this.log = log;
    }

    /***
     * Прочитать серийный номер устройства
     */
    public int requestSerialNumber() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xF2);
        // Three bytes, least significant first: 0x01, 0x02, 0x03 give 0x030201 = 197121. A reply
        // shorter than three bytes throws ArrayIndexOutOfBoundsException.
        return ((data[0] & 0xff) + (((data[1] & 0xff) + ((data[2] & 0xff) << 8)) << 8));

    }

    public String requestSoftwareRevision() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xF1);
        return new String(data);
    }

    public DataStorage requestRequestDataStorageAvailability() throws IOException, NakException, BusyException {
        // Needs at least five reply bytes, or indexing throws.
        byte[] data = conn.sendMessage(0xD8);
        // Reply bytes in constructor order. They are read as unsigned values 0-255.
        return new DataStorage(data[0] & 0xff, data[1] & 0xff, data[2] & 0xff, data[3] & 0xff, data[4] & 0xff);
    }

    public int requestCreationDate() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xC4, true);
        if (data != null)
            System.out.println(BU.toString(data));
        return 0;
    }

    public int calculateRomChecksum() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xC5, true);
        if (data != null)
            System.out.println(BU.toString(data));
        return 0;
    }

    public int requestLastModificationDate() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xC3, true);
        if (data != null)
            System.out.println(BU.toString(data));
        return 0;
    }

    public int requestEncryptionSupport() throws IOException, NakException, BusyException {
        // Null destId and timeout keep the constructor's address for this call.
        byte[] data = conn.sendMessage(0x6F, new byte[]{(byte) 0xAA, 0x55, 0x00, 0x00, 0x55, (byte) 0xAA}, true, null, null);
        if (data != null)
            System.out.println(BU.toString(data));
        return 0;
    }





}
