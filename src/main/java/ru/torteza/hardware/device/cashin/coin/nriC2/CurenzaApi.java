/*
 * Drives the coin changer for the ValidatorApi interface by calling Connection commands and
 * decoding their byte replies into Activity, TubeStatus, Status, Info and DiagnosticStatus
 * objects. Detection in look sets each offered serial parameter set on the port, then opens,
 * initialises and resets the device, and closes it again whatever the outcome. Normal use opens
 * the connection, then issues commands such as enable, poll and dispense. open and close only
 * forward to the shared Connection.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;

public class CurenzaApi implements ValidatorApi {
    private final SerialPort serialPort;

    private final Connection mdbConnection;

    private final SerialParams[] sp;

    private Logger log;

    public CurenzaApi(SerialPort serialPort, Logger log) {
        if (serialPort == null) {
            throw new IllegalArgumentException("SerialPort must be not null");
        }
        // A null logger falls back to the "cashin" logger, so later log calls never see null.
        if (log == null) {
            log = Logger.getLogger("cashin");
        }
        this.log = log;
        this.serialPort = serialPort;
        mdbConnection = new Connection(serialPort, log);
        // Holds one parameter set only: 38400 baud, eight data bits, one stop bit and no parity.
        // look tries each entry in this array.
        sp = new SerialParams[] { new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None) };
    }

    @Override
    public void test() throws IOException {
        mdbInit();
        reset();
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        Info inf = info();
        return new ValidatorInfo(inf.getCompany() + " " + inf.getModel());
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return sp;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Any exception in an attempt is swallowed and the next set is tried. The finally block
        // closes the connection even after a successful return.
        for (SerialParams params : sp) {
            try {
                serialPort.putParams(params);
                mdbConnection.open();
                if (mdbConnection.init()) {
                    mdbConnection.reset();
                    return getDeviceType();
                }
            } catch (Exception ex) {
                ;
            } finally {
                mdbConnection.close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является "
                + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.CurrenzaC2;
    }

    @Override
    public void open() throws IOException {
        mdbConnection.open();
    }

    public boolean mdbInit() throws IOException {
        return mdbConnection.init();
    }

    @Override
    public void close() {
        mdbConnection.close();
    }

    public final void reset() throws IOException {
        mdbConnection.reset();
    }

    public final void enable() throws IOException {
        // Each mask value is sent in turn after the coin type command. Here every bit is set;
        // disable clears them all.
        int[] mask = { 0xFF, 0xFF, 0xFF, 0xFF };
        mdbConnection.coinType(mask);
    }

    public final void disable() throws IOException {
        int[] mask = { 0x00, 0x00, 0x00, 0x00 };
        mdbConnection.coinType(mask);
    }

    /**
     * Выдача сдачи.
     *
     * @param cointType  - номер типа монеты
     * @param number - количество монет
     * @throws IOException
     */
    public void dispense(int cointType, int number) throws IOException {
        // The count goes in the high nibble and the coin type in the low one, so type 3 with 2
        // coins gives 0x23. Counts above 15 wrap, so 17 sends 1.
        int param = ((number & 0x0F) << 4) | (cointType & 0x0F);
        mdbConnection.dispence(param);
    }

    public void dispense(Activity activity) throws IOException {
        if (activity.getActivityType() != Activity.ACTIVITY_TYPE_COINT_DEPOSITED) {
            return;
        }
        // Only deposits routed to the cash box or the tubes are paid back, as one coin of the same
        // type.
        if ((activity.getCoinRouting() != Activity.COIN_ROUTING_CASH_BOX)
                && (activity.getCoinRouting() != Activity.COIN_ROUTING_TUBES)) {
            return;
        }
        dispense(activity.getCoinType(), 1);
    }

    public TubeStatus tubeStatus() throws IOException {
        byte[] ret = mdbConnection.tubeStatus();
        // The first two bytes form a big-endian full-tube mask, and each later byte is an unsigned
        // coin count. A reply shorter than two bytes throws ArrayIndexOutOfBoundsException.
        int isFullTubeMask = (ret[0] & 0xFF) << 8 | (ret[1] & 0xFF);
        int[] coinCount = new int[(ret.length - 2)];
        for (int i = 2; i < ret.length; i++) {
            coinCount[i - 2] = ret[i] & 0xFF;
        }
        return new TubeStatus(isFullTubeMask, coinCount);
    }

    public final List<Activity> poll() throws IOException {
        byte[] data = mdbConnection.poll();
        if (data == null) {
            return null;
        }
        if (Arrays.equals(data, NRIConnection.ACK)) {
            return Collections.emptyList();
        }
        ArrayList<Activity> activities = new ArrayList<>();
        // A byte with 0x80 or 0x40 set starts a two-byte event, and a lone such byte at the end is
        // skipped. Other bytes are single-byte slug or status events, passed in twice. For
        // example, {0x53, 0x04, 0x0B} yields a tube deposit of coin type 3 with second byte 4,
        // then a changer-reset status.
        for (int i = 0; i < data.length;) {
            if ((data[i] & 0xC0) != 0) {
                if (i + 1 < data.length) {
                    activities.add(new Activity(data[i], data[i + 1]));
                }
                i += 2;
            } else {
                activities.add(new Activity(data[i], data[i]));
                i++;
            }
        }
        return activities;
    }

    public final Status setup() throws IOException {
        byte[] data = mdbConnection.setup();
        // Short replies are zero-padded to 23 bytes, so missing fields read as zero instead of
        // throwing.
        if (data.length < 23) {
            byte[] newData = new byte[23];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        int featureLevel = data[0];
        String currencyCode = null;
        if ((data[1] & 0xF0) == 0x10) {
            // Runs only when the high nibble of byte 1 is 1. The low nibble and byte 2 are
            // formatted as hex, and the first character of that text is dropped.
            currencyCode = BU.toHexString(new byte[] { (byte) (data[1] & 0x0F), data[2] }).substring(1);
        }
        int coinScalingFactor = data[3];
        int decimalPlaces = data[4];
        // Bytes 5 and 6 give a big-endian 16-bit routing mask. Bytes 7 to 22 are copied as 16
        // credit values.
        int coinTypesRouting = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        byte[] coinTypeCredit = new byte[16];
        System.arraycopy(data, 7, coinTypeCredit, 0, coinTypeCredit.length);
        return new Status(featureLevel, currencyCode, coinScalingFactor, decimalPlaces, coinTypesRouting, coinTypeCredit);
    }

    public final Info info() throws IOException {
        byte[] ret = mdbConnection.expansionIdentification();
        log.info(BU.toString(ret));
        String str = new String(ret);
        // Uses fixed offsets: 3 manufacturer characters, 12 serial, 12 model, then two version
        // bytes at 27 and 28. The reply must hold at least 29 bytes, and the text is decoded with
        // the platform default charset.
        String manufacturer = str.substring(0, 3);
        String serialNumber = str.substring(3, 15);
        String model = str.substring(15, 27);
        String version = BU.toHexString(new byte[] { ret[27], ret[28] });
        return new Info(manufacturer, serialNumber, model, version);
    }

    public final DiagnosticStatus diagnostic() throws IOException {
        byte[] ret = mdbConnection.expansionDiagnistic();
        // Missing bytes default to zero, so an empty reply yields status 0 and substatus 0.
        return new DiagnosticStatus((ret.length > 0) ? ret[0] : 0, (ret.length > 1) ? ret[1] : 0);
    }
}
