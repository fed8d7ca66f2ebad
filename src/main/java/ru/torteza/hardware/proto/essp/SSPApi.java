/*
 * Talks to one ITL device over a serial port through a shared SSPLayer, which handles framing, CRC
 * and retries. Each command sends a code with optional parameters and reads the first reply byte
 * as the status. The query methods return that status in a Result, plus a value parsed from the
 * later bytes only when the status is OK. createEncryptedLayer runs three plain exchanges to agree
 * half of a 16-byte key, then wraps the same SSPLayer and Crc16 in an eSSPLayer.
 */
package ru.torteza.hardware.proto.essp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;

/**
 * Unencrypted SSP commands common to every ITL device on a port, and the key exchange that builds
 * the encrypted layer.
 */
public class SSPApi {

    /**
     * Fixed (lower) 64 bits of the eSSP key, most significant byte first: the device maker's
     * documented default 0x0123456701234567.
     */
    public static final byte[] ITL_KEY = {0x01, 0x23, 0x45, 0x67, 0x01, 0x23, 0x45, 0x67};

    private SerialPort port;
    private int slaveId;
    private Logger log;
    private Crc16 crc16;
    private SSPLayer layer;

    public SSPApi(SerialPort port, int slaveId, Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort");
        }
        this.port = port;
        this.slaveId = slaveId;
        this.log = log;
        this.crc16 = new Crc16();
        // The layer holds the sequence bit, and the encrypted layer gets this same instance, so
        // both share one sequence.
        this.layer = new SSPLayer(port, crc16, log);
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    public int reset() throws IOException {
        return SSPUtils.getError(layer.sendPacket(0x01, null, slaveId));
    }

    public int sync() throws IOException {
        return SSPUtils.getError(layer.sendPacket(0x11, null, slaveId));
    }

    public int setHostProtocol(int version) throws IOException {
        return SSPUtils.getError(layer.sendPacket(0x06, new byte[]{(byte) version}, slaveId));
    }

    /**
     * The first byte of the setup request: 0 - validator, 3 - SMART Hopper, 6 - SMART Payout.
     */
    public Result<Integer> getUnitType() throws IOException {
        byte[] res = layer.sendPacket(0x05, null, slaveId);
        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            return new Result<Integer>(error, res[1] & 0xFF);
        }
        return new Result<Integer>(error);
    }

    public Result<String> getFirmware() throws IOException {
        byte[] res = layer.sendPacket(0x20, null, slaveId);
        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            // Every byte after the status is taken as text in the platform default charset, with
            // leading and trailing spaces trimmed.
            return new Result<String>(error, new String(res, 1, res.length - 1).trim());
        }
        return new Result<String>(error);
    }

    /**
     * The serial number comes most significant byte first.
     */
    public Result<Long> getSerial() throws IOException {
        byte[] res = layer.sendPacket(0x0C, null, slaveId);
        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            long serial = 0;
            // Bytes 1 to 4 are shifted in most significant first, so 00 01 02 03 gives 0x010203 =
            // 66051. A long keeps values above 0x7FFFFFFF positive.
            for (int i = 1; i < 5; i++) {
                serial = (serial << 8) | (res[i] & 0xFF);
            }
            return new Result<Long>(error, serial);
        }
        return new Result<Long>(error);
    }

    /**
     * Diffie-Hellman exchange (set generator, set modulus, request key exchange) of the upper 64
     * bits of the key; fixedKey gives the lower 64 bits, most significant byte first.
     */
    public eSSPLayer createEncryptedLayer(byte[] fixedKey) throws IOException, eSSPException, SSPException {
        SecureRandom rnd = new SecureRandom();
        // Both numbers are 31-bit primes and the larger one becomes the generator, so every value
        // sent fits in the low 4 of the 8 bytes that toBytes writes.
        BigInteger generator = BigInteger.probablePrime(31, rnd);
        BigInteger modulus = BigInteger.probablePrime(31, rnd);
        if (generator.compareTo(modulus) < 0) {
            BigInteger t = generator;
            generator = modulus;
            modulus = t;
        }
        BigInteger hostRandom = new BigInteger(31, rnd);

        // Any non-OK status throws SSPException before the next step, which keeps the order
        // generator, modulus, exchange.
        check(layer.sendPacket(0x4A, toBytes(generator), slaveId));
        check(layer.sendPacket(0x4B, toBytes(modulus), slaveId));
        byte[] res = layer.sendPacket(0x4C, toBytes(generator.modPow(hostRandom, modulus)), slaveId);
        check(res);

        // The slave's intermediate key is in reply bytes 1 to 8, least significant first.
        // Reversing them gives the big-endian order BigInteger expects, and it is read as
        // unsigned.
        byte[] slaveInter = new byte[8];
        for (int i = 0; i < 8; i++) {
            slaveInter[i] = res[8 - i];
        }
        BigInteger key = new BigInteger(1, slaveInter).modPow(hostRandom, modulus);

        byte[] fullKey = new byte[16];
        byte[] k = toBytes(key);
        // Only the low 8 bytes of the shared key are used, reversed so that fullKey starts with
        // the most significant byte. Bytes 8 to 15 come from fixedKey, which must hold at least 8
        // bytes.
        for (int i = 0; i < 8; i++) {
            fullKey[i] = k[7 - i];
        }
        System.arraycopy(fixedKey, 0, fullKey, 8, 8);
        log.debug("Encryption key negotiated");
        return new eSSPLayer(layer, fullKey, crc16, log);
    }

    private void check(byte[] res) throws SSPException {
        int error = SSPUtils.getError(res);
        if (error != Result.OK) {
            throw new SSPException(ErrorMessages.get(error));
        }
    }

    /**
     * 8 bytes, least significant first.
     */
    private static byte[] toBytes(BigInteger value) {
        byte[] data = new byte[8];
        // longValue keeps the low 64 bits, which is enough for the 31-bit values passed here.
        long v = value.longValue();
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) (v >> (8 * i));
        }
        return data;
    }
}
