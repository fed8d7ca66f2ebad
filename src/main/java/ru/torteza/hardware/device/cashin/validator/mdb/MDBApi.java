/*
 * Drives a bill validator through MDBConnection on one serial port. open() applies the serial
 * settings, opens the port and sends the init command up to three times, and the open flag it sets
 * lets later open() and close() calls return at once. test() and getValidatorInfo() wrap their
 * work in open() and close(), while look() tries each parameter set in turn. The command methods
 * that do not call open() themselves send on whatever port state an earlier open() left. poll()
 * turns the reply byte into an MDBStatus, and info() turns the expansion reply into an MDBInfo.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
import ru.torteza.system.util.ArrayUtils;

public class MDBApi implements ValidatorApi {

    /**
     * Keyed by the preferred flag that look() receives, and both lists hold the same 38400 baud
     * 8N1 settings.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private SerialPort serialPort;
    private MDBConnection mdbConnection;
    private Logger log;
    /**
     * Set to true only when init succeeds inside open(), and cleared by close().
     */
    private boolean open;

    public MDBApi(SerialPort serialPort, Logger log) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Needs SerialPort");
        }
        if (log == null) {
            throw new IllegalArgumentException("Needs Logger");
        }
        this.serialPort = serialPort;
        this.log = log;
        this.mdbConnection = new MDBConnection(serialPort, log);
        this.serialParams = new HashMap<Boolean, SerialParams[]>();
        this.serialParams.put(Boolean.TRUE, new SerialParams[]{new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)});
        this.serialParams.put(Boolean.FALSE, new SerialParams[]{new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)});
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    /**
     * Closing first releases the old port before a new MDBConnection is bound, and it clears the
     * open flag so the next open() initializes the new port.
     */
    public void setSerialPort(SerialPort serialPort) {
        close();
        this.serialPort = serialPort;
        this.mdbConnection = new MDBConnection(serialPort, log);
    }

    @Override
    public void test() throws IOException {
        // close() runs in finally, so the port is released even when reset throws.
        open();
        try {
            reset();
        } finally {
            close();
        }
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        open();
        MDBInfo inf;
        try {
            inf = info();
        } finally {
            close();
        }
        // The display name is the company and model joined by one space, for example "ABC" and
        // "X1" give "ABC X1".
        return new ValidatorInfo(inf.getCompany() + " " + inf.getModel());
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return ArrayUtils.arrayMerge(this.serialParams.get(true), this.serialParams.get(false));
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // For each parameter set the port is reconfigured, opened, initialized and reset. The
        // first set that gets through all of these ends the search.
        SerialParams[] paramss = serialParams.get(preferred);
        for (SerialParams params : paramss) {
            try {
                serialPort.putParams(params);
                mdbConnection.open();
                if (!mdbConnection.init()) {
                    // A refused init becomes an exception so that the catch moves on to the next
                    // set. The finally closes the port after every attempt, including the one that
                    // succeeds.
                    throw new Exception();
                }
                reset();
                return null;
            } catch (Exception ex) {
                // no answer with these parameters, try the next ones
            } finally {
                mdbConnection.close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Mdb;
    }

    @Override
    public void open() throws IOException {
        if (open) {
            return;
        }
        // Settings are pushed only when exactly one set is available. Otherwise the port keeps
        // whatever parameters it already has, such as those left by look().
        if (getAvailableParameters().length == 1) {
            serialPort.putParams(getAvailableParameters()[0]);
        }
        mdbConnection.open();
        try {
            // Up to three init attempts are made. If all fail, the finally closes the port and the
            // check below raises an IOException.
            for (int i = 0; i < 3; ++i) {
                open = mdbConnection.init();
                if (open) {
                    break;
                }
            }
        } finally {
            if (!open) {
                mdbConnection.close();
            }
        }
        if (!open) {
            throw new IOException("Не удалось проинициализировать устройство");
        }
    }

    @Override
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        mdbConnection.close();
    }

    /**
     * Unlike enable() and poll(), this method and the command methods after it do not call open(),
     * so they need an earlier successful open().
     */
    public final void reset() throws IOException {
        mdbConnection.reset();
    }

    public final void enable() throws IOException {
        // Opens if needed and repeats init even on an already open link, then enables every bill
        // type with an all-ones mask.
        open();
        mdbConnection.init();
        int[] mask = new int[]{0xFF, 0xFF, 0xFF, 0xFF};
        mdbConnection.billType(mask);
    }

    public final void disable() throws IOException {
        // An all-zero mask sends 0x34 with four zero bytes and turns every bill type off.
        int[] mask = new int[]{0, 0, 0, 0};
        mdbConnection.billType(mask);
    }

    public final void stackCash() throws IOException {
        mdbConnection.escrow(true);
    }

    public final void returnCash() throws IOException {
        mdbConnection.escrow(false);
    }

    public final MDBStatus poll() throws IOException {
        open();
        byte ret = mdbConnection.poll();
        // The byte is promoted to int before masking, so its sign bit reads as 0x80 here. Bit 7
        // marks a bill routing event: the low nibble is the bill id and bits 4–6 the routing. For
        // example, 0x91 gives bill 1, routing 1 (SUB_ESCROW_POSITION). A -1 from a short reply
        // is reported as a missing answer.
        if (ret == -1) {
            throw new IOException("No answer to poll");
        }
        if ((ret & 0x80) > 0) {
            int idBill = ret & 0x0F;
            int billRouting = ret & 0x70;
            billRouting >>= 4;
            return new MDBStatus(MDBStatus.ST_BillRouting.getStatusCode(), idBill, billRouting);
        } else {
            return new MDBStatus(ret);
        }
    }

    /**
     * Sends both security bytes as 0xFF when on and as 0 when off.
     */
    public final void securety(boolean on) throws IOException {
        if (on) {
            mdbConnection.security(0xFF, 0xFF);
        } else {
            mdbConnection.security(0, 0);
        }
    }

    public final void status() throws IOException {
        mdbConnection.status();
    }

    public final MDBInfo info() throws IOException {
        // Reading stops at the first 0x01 byte, and every 0x00 and 0x20 byte is dropped. The
        // character positions used below therefore count only the bytes that remain.
        byte[] ret = mdbConnection.expansion();
        List<Byte> list = new LinkedList<Byte>();
        for (byte b : ret) {
            if (b == 0x01) {
                break;
            }
            if ((b == 0) | (b == 0x20)) {
                continue;
            }
            list.add(b);
        }
        // The last two remaining bytes form the software string from their hex text, with any "0x"
        // prefix and spaces removed, and are then taken off the list.
        String s = BU.toHex(list.get(list.size() - 2)).replace("0x", "").replace(" ", "");
        s += BU.toHex(list.get(list.size() - 1)).replace("0x", "").replace(" ", "");
        list.remove(list.size() - 1);
        list.remove(list.size() - 1);
        String source = new String(BU.convert(list));
        MDBInfo result = new MDBInfo();
        result.setSoftware(s);
        // The rest of the text is split by position: characters 0 to 2 are the company, 3 to 14
        // the serial number and everything after that the model.
        result.setCompany(source.substring(0, 3));
        result.setSerial(source.substring(3, 15));
        result.setModel(source.substring(15));
        return result;
    }
}
