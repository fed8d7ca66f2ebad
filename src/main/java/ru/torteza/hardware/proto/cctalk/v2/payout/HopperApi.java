/*
 * Wraps one hopper address behind a shared Connection: each method sends a single ccTalk header,
 * optionally with a payload, and turns the reply into a HopperStatus, VariableSet or HiLoStatus, a
 * status byte or the raw bytes. The address fixed at construction goes with every request except
 * testHopper, which uses the one-argument send. No method keeps state between calls, so the code
 * imposes no call order. The two print methods do no I/O and only decode a two-byte register dump
 * to the logger.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.Connection;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.io.utils.BU;

public class HopperApi {

    private Connection conn;
    private int hopperId;
    private Logger log;

    /**
     * Each argument is checked before any field is set, so no instance exists with a null
     * connection or logger or with an address outside 3..9 inclusive; a failed check throws.
     */
    public HopperApi(Connection conn, int hopperId, Logger log) {
        if (conn == null)
            throw new NullPointerException("Connection");

        if (hopperId < 3 || hopperId > 9)
            throw new NullPointerException("HopperId must be in range 3..9");

        if (log == null)
            throw new NullPointerException("Logger");

        this.conn = conn;
        this.hopperId = hopperId;
        this.log = log;
    }

    /**
     * Request hopper status
     * f 166
     *
     * @return hopper status
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public HopperStatus requestHopperStatus() throws IOException, NakException, BusyException {
        // The reply must carry at least four bytes, mapped in order to event count, coins
        // remaining, coins paid and coins unpaid; a shorter reply makes the indexing throw
        // ArrayIndexOutOfBoundsException.
        byte[] data = conn.sendMessage(0xA6, null, false, hopperId, null);
        return new HopperStatus(BU.c(data[0]), BU.c(data[1]), BU.c(data[2]), BU.c(data[3]));
    }

    /**
     * Pay specified number of coins
     * f 167
     *
     * @param key   8-byte key
     * @param count Coins to pay
     * @return status byte
     */
    public int dispenseHopperCoins(byte[] key, int count) throws IOException, NakException, BusyException {
        // The key is checked before anything is sent; null or any length other than eight is
        // rejected.
        if (key == null || key.length != 8)
            throw new IllegalArgumentException("Key");

        // Payload layout: bytes 0 to 7 come from the key and byte 8 from the coin count.
        byte[] fd = new byte[9];
        for (int i = 0; i < 8; i++) {
            // Each key byte is sent as 0xFF minus BU.c of that byte, not as given.
            fd[i] = BU.c(0xFF - BU.c(key[i]));
        }
        // The count travels in a single byte, so values above 255 cannot be represented in it.
        fd[8] = BU.c(count);
        byte[] data = conn.sendMessage(0xA7, fd, false, hopperId, null);
        return BU.c(data[0]);
    }

    /**
     * Request cipher key from a device
     * f 160
     *
     * @return key bytes
     */
    public byte[] requestCipherKey() throws IOException, NakException, BusyException {
        // Returns the reply unchanged; its length is whatever the device sent.
        return conn.sendMessage(0xA0, null, false, hopperId, null);
    }

    /**
     * Request variable set
     *
     * @return
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public VariableSet requestVariableSet() throws IOException, NakException, BusyException {
        // Six reply bytes are passed in order to the VariableSet constructor; fewer than six makes
        // the indexing throw.
        byte[] data = conn.sendMessage(0xF7, null, false, hopperId, null);
        return new VariableSet(
                BU.c(data[0]), BU.c(data[1]),
                BU.c(data[2]), BU.c(data[3]),
                BU.c(data[4]), BU.c(data[5]));
    }

    /**
     * Pump RNG function
     * @param data
     */
    public void pumpRNG(byte[] data) throws IOException, NakException, BusyException {
        // Nothing is sent unless exactly eight bytes are given, and the array itself is passed on
        // as the payload.
        if (data == null || data.length != 8)
            throw new IllegalArgumentException("Data must be 8 bytes");

        conn.sendMessage(0xA1, data, false, hopperId, null);
    }

    /**
     * Request state of high/low sensors
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public HiLoStatus requestHighLowStatus() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xD9, null, false, hopperId, null);
        // Only bits 0, 1, 4 and 5 of the first reply byte are read and all other bits are ignored;
        // for example 0x31 gives near empty true, near full false and both sensors supported.
        return new HiLoStatus((data[0] & 1) > 0, (data[0] & 2) > 0, (data[0] & 0x10) > 0, (data[0] & 0x20) > 0);
    }

    /**
     * Command resets device
     * f 1
     *
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public void resetDevice() throws IOException, NakException, BusyException {
        // Sent with no payload to this hopper's address.
        conn.sendMessage(0x01, null, false, hopperId, null);
    }

    /**
     * Modify variable set
     *
     * @param peakCurrentLimit
     * @param stopPowerMotor
     * @param timeoutTime
     * @param singleCoinOperationMode
     */
    public void modifyVarialbeSet(int peakCurrentLimit, int stopPowerMotor, int timeoutTime, boolean singleCoinOperationMode) throws IOException, NakException, BusyException {
        // Payload order is peak current limit, stop power motor, timeout time, then the mode flag
        // encoded as 1 for true and 0 for false.
        conn.sendMessage(0xA5, new byte[]{
                BU.c(peakCurrentLimit),
                BU.c(stopPowerMotor),
                BU.c(timeoutTime),
                BU.c(singleCoinOperationMode ? 1 : 0)
        }, false, hopperId, null);
    }

    /**
     * Emergency stop
     * f 172
     *
     * @return status byte
     */
    public int emergencyStop() throws IOException, NakException, BusyException {
        // Returns the first reply byte; an empty reply makes the indexing throw.
        byte[] data = conn.sendMessage(0xAC, null, false, hopperId, null);
        return BU.c(data[0]);
    }


    /**
     * Test hopper operation
     * f 163
     *
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public byte[] testHopper() throws IOException, NakException, BusyException {
        // Unlike every other request here, this send passes no hopper address.
        return conn.sendMessage(0xA3);
    }


    /**
     * Enable/disable hopper
     * f 164
     *
     * @param enable true - enable, false - disable
     * @throws IOException
     * @throws NakException
     * @throws BusyException
     */
    public void enableHopper(boolean enable) throws IOException, NakException, BusyException {
        // Enabling sends the single byte 0xA5; disabling sends 0x00.
        conn.sendMessage(0xA4, new byte[]{enable ? (byte) 0xA5 : 0x00}, false, hopperId, null);
    }


    /**
     * Logs the flags set in the two hopper registers
     */
    public void printHopperRegisters(byte[] regs) {
        // A null array, or one not exactly two bytes long, returns without logging anything.
        if (regs == null || regs.length != 2)
            return;

        int r = BU.c(regs[0]);
        log.info("Register 0");
        // Only set bits are logged, tested from bit 0 up to bit 7 of register 0.
        if ((r & 1) > 0)
            log.info("  Absolute maximum current exceeded");
        if ((r & 2) > 0)
            log.info("  Payout timeout occurred");
        if ((r & 4) > 0)
            log.info("  Motor reversed during last payout to clear a jam ");
        if ((r & 8) > 0)
            log.info("  Opto fraud attempt, path blocked during idle");
        if ((r & 16) > 0)
            log.info("  Opto fraud attempt, short-circuit during idle");
        if ((r & 32) > 0)
            log.info("  Opto blocked permanently during payout");
        if ((r & 64) > 0)
            log.info("  Power-up detected");
        if ((r & 128) > 0)
            log.info("  Payout disabled");

        log.info("Register 1");
        // Register 1 is decoded the same way, with its bits 0 to 7 in order.
        r = BU.c(regs[1]);

        if ((r & 1) > 0)
            log.info("  Opto fraud attempt, short-circuit during payout");
        if ((r & 2) > 0)
            log.info("  Single coin payout mode");
        if ((r & 4) > 0)
            log.info("  Checksum A error");
        if ((r & 8) > 0)
            log.info("  Checksum B error");
        if ((r & 16) > 0)
            log.info("  Checksum C error");
        if ((r & 32) > 0)
            log.info("  Checksum D error");
        if ((r & 64) > 0)
            log.info("  Power fail during NV Memory write");
        if ((r & 128) > 0)
            log.info("  PIN number mechanism enabled");

        log.info("---");
    }

    public void printFullHopperRegisters(byte[] regs) {
        // Same length rule and bit layout as printHopperRegisters, but every flag is logged with
        // true or false whether it is set or not.
        if (regs == null || regs.length != 2)
            return;

        int r = BU.c(regs[0]);
        log.info("Register 0");
        log.info("  Absolute maximum current exceeded:                " + ((r & 0x01) > 0));
        log.info("  Payout timeout occurred:                          " + ((r & 0x02) > 0));
        log.info("  Motor reversed during last payout to clear a jam: " + ((r & 0x04) > 0));
        log.info("  Opto fraud attempt, path blocked during idle:     " + ((r & 0x08) > 0));
        log.info("  Opto fraud attempt, short-circuit during idle:    " + ((r & 0x10) > 0));
        log.info("  Opto blocked permanently during payout:           " + ((r & 0x20) > 0));
        log.info("  Power-up detected:                                " + ((r & 0x40) > 0));
        log.info("  Payout disabled:                                  " + ((r & 0x80) > 0));

        log.info("Register 1");
        r = BU.c(regs[1]);

        log.info("  Opto fraud attempt, short-circuit during payout:  " + ((r & 0x01) > 0));
        log.info("  Single coin payout mode:                          " + ((r & 0x02) > 0));
        log.info("  Checksum A error:                                 " + ((r & 0x04) > 0));
        log.info("  Checksum B error:                                 " + ((r & 0x08) > 0));
        log.info("  Checksum C error:                                 " + ((r & 0x10) > 0));
        log.info("  Checksum D error:                                 " + ((r & 0x20) > 0));
        log.info("  Power fail during NV Memory write:                " + ((r & 0x40) > 0));
        log.info("  PIN number mechanism enabled:                     " + ((r & 0x80) > 0));

        log.info("---");
    }
}
