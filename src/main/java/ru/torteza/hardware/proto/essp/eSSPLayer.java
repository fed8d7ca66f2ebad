/*
 * Wraps each command in an encrypted packet, sends it through an SSPLayer under command byte 0x7E,
 * and unwraps encrypted replies. sendPacket advances a 32-bit sequence counter and builds a padded
 * plain packet holding the length, counter, command, data and CRC. It encrypts that packet with
 * AES in ECB mode, then decrypts a reply whose first byte is 0x7E, checks its CRC and counter, and
 * returns the payload. Replies that do not start with 0x7E are returned unchanged. Every call
 * shares the counter and the single Cipher, so calls have to run one at a time.
 */
package ru.torteza.hardware.proto.essp;

import java.io.IOException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import ru.torteza.io.utils.BU;

public class eSSPLayer implements TransportLayer {

    private SSPLayer transportLayer;
    private Crc16 crc16;
    /**
     * Host sequence counter. It starts at -1 so the first packet carries 0, and it wraps from
     * 0xFFFFFFFF back to 0.
     */
    private long seq = -1;
    private Logger log;
    private SecretKeySpec key;
    private Cipher cipher;

    public eSSPLayer(SSPLayer transportLayer, byte[] key, Crc16 crc16, Logger log) throws eSSPException {
        if (transportLayer == null) {
            throw new NullPointerException("eSSPTransportLayer");
        }
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (crc16 == null) {
            throw new NullPointerException("Crc16");
        }
        if (key.length != 16) {
            throw new IllegalArgumentException("Key size must be 16 byte lenght");
        }
        if (log == null) {
            throw new NullPointerException("Logger");
        }
        this.transportLayer = transportLayer;
        // The 16-byte key is used in reverse byte order: key[15] becomes the first AES key byte
        // and key[0] the last.
        byte[] key1 = new byte[16];
        for (int i = 0; i < 16; i++) {
            key1[i] = key[15 - i];
        }
        this.key = new SecretKeySpec(key1, "AES");
        this.crc16 = crc16;
        this.log = log;

        try {
            // Gets AES/ECB/NoPadding from the provider named BC and wraps any failure, such as
            // that provider not being registered, in eSSPException. NoPadding needs every input to
            // be a whole number of 16-byte blocks, which createEncryptionPacket provides for
            // requests.
            cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
        } catch (Exception ex) {
            throw new eSSPException(ex);
        }
    }

    @Override
    public byte[] sendPacket(int cmd, byte[] data, int slaveId) throws IOException {
        // Uses 1000 as the response timeout.
        return sendPacket(cmd, data, slaveId, 1000);
    }

    @Override
    public byte[] sendPacket(int cmd, byte[] data, int slaveId, int timeout) throws IOException {
        // The counter advances before sending, even if the call later fails, so the next call uses
        // the next number.
        seq = (seq + 1) & 0xFFFFFFFFL;
        log.debug("host seq=" + seq);
        byte[] pkg = createEncryptionPacket(cmd, data, seq);
        log.debug(">p=" + BU.toString(pkg));
        byte[] cryptoRequest = encrypt(pkg);
        log.debug(">c=" + BU.toString(cryptoRequest));
        byte[] cryptoResponce = transportLayer.sendPacket(0x7E, cryptoRequest, slaveId, timeout);
        log.debug("<c=" + BU.toString(cryptoResponce));
        // Only a reply whose first byte is 0x7E is treated as encrypted; anything else is returned
        // as received, without CRC or sequence checks.
        if ((cryptoResponce[0] & 0xff) == 0x7E) {
            byte[] out = decrypt(cryptoResponce);
            log.debug("<p=" + BU.toString(out));
            if (!crc16.checkCrc16(out, 0)) {
                throw new IOException("Crc of crypto package s't correct: " + BU.toString(out));
            }
            // The counter read by BU.cile from offset 1 of the decrypted reply must equal the host
            // counter, compared as unsigned 32-bit values.
            int hdwSeq = BU.cile(out, 1);
            log.debug("hardware seq=" + hdwSeq);
            if ((hdwSeq & 0xFFFFFFFFL) != seq) {
                throw new IOException("Sequence count mismatch: host=" + seq + ", hardware=" + (hdwSeq & 0xFFFFFFFFL));
            }
            // out[0] is the payload length, taken unsigned. The payload starts after the length
            // byte and the 4 counter bytes, at offset 5.
            byte[] result = new byte[out[0] & 0xFF];
            System.arraycopy(out, 5, result, 0, result.length);
            return result;
        } else {
            return cryptoResponce;
        }
    }

    private byte[] encrypt(byte[] data) throws IOException {
        try {
            // The cipher is re-initialised on every call, so no state from an earlier encryption
            // or decryption carries over.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.update(data);

        } catch (InvalidKeyException ex) {
            throw new IOException(ex);
        }
    }

    private byte[] decrypt(byte[] data) throws IOException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Skips the first byte, the 0x7E marker checked by sendPacket, and decrypts the rest.
            return cipher.update(data, 1, data.length - 1);

        } catch (InvalidKeyException ex) {
            throw new IOException(ex);
        }
    }

    private byte[] createEncryptionPacket(int cmd, byte[] data, long sequence) {
        // len counts 6 header bytes (length, 4 counter bytes, command), the data and 2 CRC bytes,
        // and the array is rounded up to a multiple of 16. With 4 data bytes, len is 12 and the
        // array is 16 bytes: raw[0] is 5, the data sits at 6–9, zeros at 10–13 and the CRC at
        // 14–15.
        int len = (data == null ? 0 : data.length) + 8;
        byte raw[] = new byte[len + (len % 16 == 0 ? 0 : (16 - (len % 16)))];
        // The length byte counts the command byte plus the data, which equals len - 7.
        raw[0] = (byte) (len - 7);
        // The counter is written low byte first into bytes 1–4.
        raw[1] = (byte) (sequence & 0xFF);
        raw[2] = (byte) ((sequence >> 8) & 0xFF);
        raw[3] = (byte) ((sequence >> 16) & 0xFF);
        raw[4] = (byte) ((sequence >> 24) & 0xFF);
        raw[5] = (byte) cmd;
        if (data != null) {
            System.arraycopy(data, 0, raw, 6, data.length);
        }
        // The CRC is computed after the padding is already zero-filled and is stored low byte
        // first in the final two bytes, so any padding lies between the data and the CRC.
        int crc = crc16.makeCrc16(raw, 0);
        raw[raw.length - 2] = (byte) (crc & 0xFF);
        raw[raw.length - 1] = (byte) ((crc >> 8) & 0xFF);
        return raw;
    }
}
