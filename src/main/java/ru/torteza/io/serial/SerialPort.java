/*
 * Serial line port that keeps its line settings and applies them through native calls. open checks
 * the inherited descriptor and the open state, then opens the device by name, discards both
 * buffers, applies the stored params and turns flow control off, in that order. setParams stores
 * and applies the settings at once, while putParams only stores them, so stored values reach the
 * device at the next open or setParams. Pin control and pin queries go straight to native methods.
 */
package ru.torteza.io.serial;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.PortType;
import ru.torteza.io.WrongTypePortException;

/**
 * Последовательный порт.
 */
public class SerialPort extends BidirectionPort {

    /**
     * The serial params.
     */
    private SerialParams params;

    public SerialPort(final String name) {
        super(name);
        // Default line settings are 9600 baud, eight data bits, one stop bit and no parity.
        this.params = new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None);
    }

    public SerialPort(final String name, final SerialParams params) {
        super(name);
        if (params == null) {
            throw new IllegalArgumentException("Нуждаюсь в параметрах порта");
        }
        this.params = params;
    }

    @Override
    public PortType getType() {
        return PortType.SerialPort;
    }

    /**
     * Open port.
     */
    @Override
    public void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {
        // An fd above zero is refused as busy. BasePort starts fd at -1 and resets it to -1 on
        // close, so fd 0 passes this check.
        if (fd > 0) {
            throw new PortBusyException("Port already open by commlogic");
        }
        // This second guard asks the native layer directly, so a port reported open while fd is
        // not positive fails with IllegalStateException rather than PortBusyException.
        if (isOpen()) {
            throw new IllegalStateException("Port already open");
        }
        openNative(name);
        flush(Flush.RxTx);
        setParams(params);
        setFlow(Flow.None);
    }

    /**
     * Setter for params, applies them to the port.
     */
    public void setParams(final SerialParams params) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialParams");
        }
        // Params are stored before the native call, so if that call throws, getParams already
        // reports the new values while the device may keep the old ones.
        this.params = params;
        setParamsNative(params.getSpeed(),
                params.getDataBits().getCode(),
                params.getStopBits().getCode(),
                params.getParity().getCode());
    }

    /**
     * Flow sets.
     */
    public void setFlow(final Flow flow) throws IOException {
        // flow must not be null, since its code is read before the native call.
        setFlowNative(flow.getCode());
    }

    @Override
    public void flush(final Flush flush) throws IOException {
        flushNative(flush.getCode());
    }

    /**
     * Stores params without applying them to the port.
     */
    public void putParams(final SerialParams params) {
        // Unlike setParams, nothing reaches the device here; the values take effect on the next
        // open or setParams call.
        if (params == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialParams");
        }
        this.params = params;
    }

    public SerialParams getParams() {
        return params;
    }

    /**
     * Sets state of port pin RTS.
     */
    public void setRTS(final boolean state) throws IOException {
        setRtsNative(state);
    }

    /**
     * Sets state of port pin DTR.
     */
    public void setDTR(final boolean state) throws IOException {
        setDtrNative(state);
    }

    /**
     * @return value of port pin CTS.
     */
    public boolean isCTS() throws IOException {
        return isCtsNative();
    }

    /**
     * @return value of port pin RNG.
     */
    public boolean isRNG() throws IOException {
        return isRngNative();
    }

    /**
     * @return value of port pin DSR.
     */
    public boolean isDSR() throws IOException {
        return isDsrNative();
    }

    private native void openNative(final String portName) throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

    private native void setFlowNative(final int flowCode) throws IOException;

    private native void setParamsNative(final int speed, final int dataBits, final int stopBits, final int parity) throws IOException;

    private native void setRtsNative(final boolean state) throws IOException;

    private native void setDtrNative(final boolean state) throws IOException;

    private native void flushNative(final int flushCode) throws IOException;

    private native boolean isCtsNative() throws IOException;

    private native boolean isRngNative() throws IOException;

    private native boolean isDsrNative() throws IOException;

    @Override
    public String toString() {
        return "SerialPort[name=" + name + ",params=" + params + ']';
    }

    @Override
    public String asStr() {
        // Gives the name, a colon, then the params' string form; toString shows the same two
        // values with labels.
        return getName() + ":" + getParams();
    }

}
