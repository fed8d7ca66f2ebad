/*
 * Sends commands to a hopper-type device through an eSSPLayer and turns the replies into status
 * codes or Result objects. Each public method builds a payload byte array, calls layer.sendPacket
 * with its own command code and the slaveId given at construction, and reads the first reply byte
 * through SSPUtils.getError; in most methods, further reply bytes are parsed only when that code
 * is Result.OK. Coin payloads share one layout: a nominal value followed by three bytes of the
 * coin's country string when that string is non-empty. Invalid type arguments throw
 * IllegalArgumentException before anything is sent.
 */
package ru.torteza.hardware.proto.essp;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.io.utils.BU;

public class SmartHopperApi {

    /**
     * Destination codes accepted by setRouting as its type argument.
     */
    public static final int ROUTE_PAYOUT = 0x00;
    public static final int ROUTE_CASHBOX = 0x01;
    /**
     * Type byte for payoutAmount, floatPayout, payoutByDenomination and floatByDenomination; each
     * of them rejects any other value.
     */
    public static final int PAYOUT_TEST = 0x19;
    public static final int PAYOUT_AMOUNT = 0x58;
    /**
     * The only two values setCommandCalibration accepts.
     */
    public static final int CALIBRATION_AUTO = 0x00;
    public static final int CALIBRATION_CMD = 0x01;
    /**
     * Option values for setOptions. The non-zero ones sit on separate bits (0x01, 0x02, 0x04), so
     * they are combined with OR; for example OPTION_LEVEL_CHECK_ENABLED | OPTION_MOTOR_SPEED_HIGHT
     * gives 0x06, and the zero-valued constants just leave their bit clear.
     */
    public static final int OPTION_PAYMODE_FREE = 0x01;
    public static final int OPTION_PAYMODE_SPLIT_BY_HIGEST = 0x00;
    public static final int OPTION_LEVEL_CHECK_DISABLED = 0x00;
    public static final int OPTION_LEVEL_CHECK_ENABLED = 0x02;
    public static final int OPTION_MOTOR_SPEED_LOW = 0x00;
    public static final int OPTION_MOTOR_SPEED_HIGHT = 0x04;
    private eSSPLayer layer;
    private int slaveId;
    private Logger log;
    private int proto;

    /**
     * layer must not be null. slaveId is sent with every command. log is not null-checked here,
     * but cashboxPayoutData and getDeviceSetup write raw replies to it.
     */
    public SmartHopperApi(eSSPLayer layer, int slaveId, int proto, Logger log) {
        if (layer == null) {
            throw new NullPointerException("eSSPLayer");
        }

        this.layer = layer;
        this.slaveId = slaveId;
        this.proto = proto;
        this.log = log;
    }

    // Setups

    public int setRouting(int type, Banknote coin) throws IOException {
        checkCoin(coin);
        if (type != ROUTE_PAYOUT && type != ROUTE_CASHBOX) {
            throw new IllegalArgumentException("Unknown operation type");
        }
        // Payload is the type byte, a 4-byte nominal from SSPUtils.intToByte4, then the country
        // bytes. For nominal 100 and country "EUR" that is 8 bytes, with the country at offsets
        // 5–7.
        byte[] data = new byte[5 + (coin.getCountry() == null ? 0 : coin.getCountry().length())];
        data[0] = (byte) type;
        SSPUtils.intToByte4(coin.getNominal(), data, 1);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 5, 3);
        }
        // Only the status code of the reply is returned; no further bytes are read.
        byte[] res = layer.sendPacket(0x3b, data, slaveId);
        return SSPUtils.getError(res);
    }

    public Result<Integer> getRouting(Banknote coin) throws IOException {
        checkCoin(coin);
        // Same layout as setRouting without the leading type byte: nominal at 0–3 and country at
        // 4–6.
        byte[] data = new byte[4 + (coin.getCountry() == null ? 0 : coin.getCountry().length())];
        SSPUtils.intToByte4(coin.getNominal(), data, 0);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 4, 3);
        }
        byte[] res = layer.sendPacket(0x3c, data, slaveId);

        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            // The second reply byte, taken unsigned (0–255), is returned as the routing value. It
            // is not checked against ROUTE_PAYOUT or ROUTE_CASHBOX.
            return new Result<Integer>(error, res[1] & 0xff);
        }
        return new Result<Integer>(error);
    }

    public Result<Integer> payoutAmount(int type, int sum, String currency) throws IOException {

        if (type != PAYOUT_TEST && type != PAYOUT_AMOUNT) {
            throw new IllegalArgumentException("Unknown operation type");
        }
        // With a currency, the payload is the 4-byte sum, three currency bytes and the type byte
        // at offset 7, so a 3-letter currency gives 8 bytes. With null, only the 4-byte sum is
        // sent and type is not included.
        byte[] data = new byte[4 + (currency == null ? 0 : currency.length() + 1)];
        SSPUtils.intToByte4(sum, data, 0);
        if (currency != null) {
            System.arraycopy(currency.getBytes(), 0, data, 4, 3);
            data[7] = (byte) type;
        }
        byte[] res = layer.sendPacket(0x33, data, slaveId);
        // The reply is not passed through getError here. getResult wraps the first byte as the
        // code and the second, if present, as data.
        return getResult(res);
    }

    public Result<Integer> getCoinAmount(Banknote coin) throws IOException {
        checkCoin(coin);
        byte[] data = new byte[4 + (coin.getCountry() == null ? 0 : coin.getCountry().length())];
        SSPUtils.intToByte4(coin.getNominal(), data, 0);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 4, 3);
        }
        byte[] res = layer.sendPacket(0x35, data, slaveId);
        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            // Read from offset 1 by SSPUtils.byteToInt, skipping the status byte at offset 0.
            int count = SSPUtils.byteToInt(res, 1);
            return new Result<Integer>(error, count);
        }
        return new Result<Integer>(error);
    }

    public int setCoinAmount(Banknote coin, int count) throws IOException {
        checkCoin(coin);

        // Payload is a 2-byte count at 0, a 4-byte nominal at 2 and the country at 6–8, so a
        // 3-letter country gives 9 bytes in all.
        byte[] data = new byte[6 + (coin.getCountry() == null ? 0 : coin.getCountry().length())];
        SSPUtils.intToByte(count, data, 0, 2);
        SSPUtils.intToByte(coin.getNominal(), data, 2, 4);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 6, 3);
        }
        byte[] res = layer.sendPacket(0x34, data, slaveId);

        return SSPUtils.getError(res);
    }

    public int haltPayout() throws IOException {
        // Sent with null data, which eSSPLayer turns into a packet with only the command byte.
        return SSPUtils.getError(layer.sendPacket(0x38, null, slaveId));
    }

    public Result<Integer> floatPayout(int type, int total, Banknote minimum) throws IOException {
        checkCoin(minimum);
        if (type != PAYOUT_TEST && type != PAYOUT_AMOUNT) {
            throw new IllegalArgumentException("Unknown operation type");
        }

        // Payload is a 2-byte minimum nominal at 0, a 4-byte total at 2, the country at 6–8 and
        // the type at 9. For a coin with no country, the array is 7 bytes and the type byte is not
        // written.
        byte[] data = new byte[7 + (minimum.getCountry() == null ? 0 : minimum.getCountry().length())];
        SSPUtils.intToByte(minimum.getNominal(), data, 0, 2);
        SSPUtils.intToByte4(total, data, 2);

        if (minimum.getCountry() != null && !minimum.getCountry().isEmpty()) {
            System.arraycopy(minimum.getCountry().getBytes(), 0, data, 6, 3);
            data[9] = (byte) type;
        }
        byte[] res = layer.sendPacket(0x3d, data, slaveId);
        return getResult(res);
    }

    public Result<Integer> getMinimumPayout(String currency) throws IOException {
        checkCurrency(currency);
        // checkCurrency lets through only null or exactly three characters. The currency bytes
        // form the whole payload, and null sends the command with none.
        byte[] res = layer.sendPacket(0x3e, currency != null ? currency.getBytes() : null, slaveId);
        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            // The minimum value is read from offset 1, after the status byte.
            return new Result<Integer>(error, SSPUtils.byteToInt(res, 1));
        }
        return new Result<Integer>(error);
    }

    public int setCoinMechInhibits(Banknote coin, boolean enable) throws IOException {
        checkCoin(coin);
        // Payload is the enable flag (1 or 0) at 0, a 4-byte nominal at 1 and the country at 5–7.
        byte[] data = new byte[5 + (coin.getCountry() == null ? 0 : coin.getCountry().length())];
        data[0] = (byte) (enable ? 1 : 0);
        SSPUtils.intToByte(coin.getNominal(), data, 1, 4);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 5, 3);
        }
        byte[] res = layer.sendPacket(0x40, data, slaveId);
        return SSPUtils.getError(res);
    }

    public Result<Integer> payoutByDenomination(int type, List<Payout> payouts) throws IOException {
        if (type != PAYOUT_TEST && type != PAYOUT_AMOUNT) {
            throw new IllegalArgumentException("Unknown operation type");
        }

        // Payload is the entry count at 0, then 9 bytes per entry (2-byte count, 4-byte nominal, 3
        // country bytes), with the type in the last byte. Two entries give 2 + 18 = 20 bytes, with
        // the second entry at 10–18 and the type at 19. The count is cast to one byte, so only its
        // low 8 bits are sent. An entry whose coin has no country keeps zeros in its country
        // bytes.
        byte[] data = new byte[2 + 9 * payouts.size()];
        data[0] = (byte) payouts.size();
        for (int i = 0; i < payouts.size(); i++) {
            Payout po = payouts.get(i);
            SSPUtils.intToByte(po.getCount(), data, 1 + i * 9, 2);
            SSPUtils.intToByte(po.getCoin().getNominal(), data, 3 + i * 9, 4);
            if (po.getCoin().getCountry() != null && !po.getCoin().getCountry().isEmpty()) {
                System.arraycopy(po.getCoin().getCountry().getBytes(), 0, data, 7 + i * 9, 3);
            }
        }
        data[data.length - 1] = (byte) type;
        byte[] res = layer.sendPacket(0x46, data, slaveId);
        return getResult(res);
    }

    public Result<Integer> floatByDenomination(int type, List<Payout> payouts) throws IOException {
        if (type != PAYOUT_TEST && type != PAYOUT_AMOUNT) {
            throw new IllegalArgumentException("Unknown operation type");
        }
        // Builds the same payload as payoutByDenomination; only the command code differs.
        byte[] data = new byte[2 + 9 * payouts.size()];
        data[0] = (byte) payouts.size();
        for (int i = 0; i < payouts.size(); i++) {
            Payout po = payouts.get(i);
            SSPUtils.intToByte(po.getCount(), data, 1 + i * 9, 2);
            SSPUtils.intToByte(po.getCoin().getNominal(), data, 3 + i * 9, 4);
            if (po.getCoin().getCountry() != null && !po.getCoin().getCountry().isEmpty()) {
                System.arraycopy(po.getCoin().getCountry().getBytes(), 0, data, 7 + i * 9, 3);
            }
        }
        data[data.length - 1] = (byte) type;
        byte[] res = layer.sendPacket(0x44, data, slaveId);
        return getResult(res);
    }

    public int setCommandCalibration(int type) throws IOException {
        if (type != CALIBRATION_AUTO && type != CALIBRATION_CMD) {
            throw new IllegalArgumentException("Unknown operation type");
        }
        // The calibration type is the whole one-byte payload.
        byte[] res = layer.sendPacket(0x47, new byte[]{(byte) type}, slaveId);

        return SSPUtils.getError(res);
    }

    public Result<Integer> runCalibration() throws IOException {
        // The reply code and its first data byte come back through getResult without a getError
        // check.
        byte[] res = layer.sendPacket(0x48, null, slaveId);
        return getResult(res);
    }

    public int emptyAll() throws IOException {
        byte[] res = layer.sendPacket(0x3f, null, slaveId);

        return SSPUtils.getError(res);
    }

    public int setOptions(int mask) throws IOException {
        byte[] data = new byte[2];
        // The OPTION_* mask is sent as a 2-byte payload.
        SSPUtils.intToByte(mask, data, 0, 2);
        byte[] res = layer.sendPacket(0x50, data, slaveId);

        return SSPUtils.getError(res);
    }

    public Result<Integer> getOptions() throws IOException {
        byte[] res = layer.sendPacket(0x51, null, slaveId);
        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            // The options value is read from offset 1, after the status byte.
            int options = SSPUtils.byteToInt(res, 1);
            return new Result<Integer>(error, options);
        }
        return new Result<Integer>(error);
    }

    // Action

    public int setGlobalInhibit(boolean enabled) throws IOException {
        // true is sent as 1 and false as 0.
        byte[] res = layer.sendPacket(0x49, new byte[]{(byte) (enabled ? 1 : 0)}, slaveId);
        return SSPUtils.getError(res);
    }

    public Result<Integer> smartEmpty() throws IOException {
        byte[] res = layer.sendPacket(0x52, null, slaveId);
        SSPUtils.getError(res);
        return getResult(res);
    }

    public Result<CashBoxPayout> cashboxPayoutData() throws IOException {
        byte[] res = layer.sendPacket(0x53, null, slaveId);
        // Logs the whole raw reply at info level before parsing.
        log.info("Result=" + BU.toString(res));
        Result<CashBoxPayout> r = new Result<CashBoxPayout>(SSPUtils.getError(res));
        if(r.isOk()){
            // On success, the payout list is parsed by SSPUtils.convertToPayouts from offset 0,
            // and a 4-byte value is read from the last four reply bytes. For a 20-byte reply, that
            // value comes from offsets 16–19.
            r.setData(new CashBoxPayout(SSPUtils.convertToPayouts(res,0), SSPUtils.byteToInt(res, res.length - 4,4)));
        }
        return r;
    }

    public Result<byte[]> pollWithAck() throws IOException {
        byte[] res = layer.sendPacket(0x56, null, slaveId);
        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            // Returns the reply without its status byte, so a 4-byte reply yields 3 data bytes. A
            // reply made of the status byte alone gives a Result with no data.
            if (res.length > 1) {
                byte[] data = new byte[res.length - 1];
                System.arraycopy(res, 1, data, 0, data.length);
                return new Result<byte[]>(error, data);
            } else {
                return new Result<byte[]>(error);
            }
        } else {
            return new Result<byte[]>(error);
        }
    }

    public int eventAsk() throws IOException {
        byte[] res = layer.sendPacket(0x57, null, slaveId);
        return SSPUtils.getError(res);
    }

    /**
     * Throws IllegalArgumentException for any non-null currency that is not exactly 3 characters
     * long.
     */
    private void checkCurrency(String currency) throws IllegalArgumentException {
        if (currency != null && currency.length() != 3) {
            throw new IllegalArgumentException("Валюта должна быть длиной 3 символа");
        }
    }

    private void checkCoin(Banknote coin) throws IllegalArgumentException {
    }

    /**
     * The first reply byte becomes the code and the second, when present, the data, each passed
     * through BU.c. Bytes after the second are ignored, and an empty reply fails on res[0].
     */
    private Result<Integer> getResult(byte[] res) {
        if (res.length > 1) {
            return new Result<Integer>(BU.c(res[0]), BU.c(res[1]));
        } else {
            return new Result<Integer>(BU.c(res[0]));
        }
    }


    public Result<HopperSetup> getDeviceSetup() throws IOException {
        // Sends command 5 with no payload. The reply holds the unit type at 1, the firmware as two
        // 2-character parts at 2–3 and 4–5 joined with a dot, the country at 6–8, the protocol at
        // 9 and the value count at 10.
        byte[] res = layer.sendPacket(5, null, slaveId);
        log.info(BU.toString(res));
        int error = SSPUtils.getError(res);
        if (error == Result.OK) {
            // The unit type is the signed byte value and must equal UnitType.HOPPER; otherwise an
            // IOException is thrown even though the status was OK.
            int unitType = res[1];
            if (unitType != UnitType.HOPPER) {
                throw new IOException("Wrong device type: " + unitType + ", must be 6(SMART Hopper)");
            }
            String firmvare = new String(res, 2, 2) + "." + new String(res, 4, 2);
            String countyCode = new String(res, 6, 3);
            int protocol = res[9];
            int count = res[10];
            Banknote[] descs = new Banknote[count];
            // Each value takes 2 bytes starting at 11. From protocol 6 on, the 3-byte country
            // codes follow all the values, starting at 11 + 2 * count; with count 3, the values
            // sit at 11, 13 and 15 and the codes at 17, 20 and 23. Below protocol 6, every country
            // is an empty string.
            if (protocol < 6) {
                for (int i = 0; i < count; i++) {
                    descs[i] = new Banknote(SSPUtils.byteToInt(res, 11 + i * 2, 2), "");
                }
            } else {
                for (int i = 0; i < count; i++) {
                    descs[i] = new Banknote(SSPUtils.byteToInt(res, 11 + i * 2, 2),
                            new String(res, 11 + 2 * count + 3 * i, 3));
                }
            }
            HopperSetup ds = new HopperSetup(unitType, firmvare, countyCode, protocol, descs);
            return new Result<HopperSetup>(error, ds);
        }
        return new Result<HopperSetup>(error);
    }
}
