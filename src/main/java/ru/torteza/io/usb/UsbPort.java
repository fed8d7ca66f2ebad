/*
 * A USB printer port that reads and writes through its parent classes and opens the device with a
 * native method; opening an already open port throws IllegalStateException, otherwise the native
 * call may report a missing device, a wrong type or a busy port.
 */
package ru.torteza.io.usb;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.PortType;
import ru.torteza.io.WrongTypePortException;

/**
 * USB-порт принтера (символьное устройство, например /dev/usb/lp0).
 */
public class UsbPort extends BidirectionPort {

    public UsbPort(final String name) {
        super(name);
    }

    @Override
    public PortType getType() {
        return PortType.UsbPort;
    }

    @Override
    public void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {
        if (isOpen()) {
            throw new IllegalStateException("Port already open");
        }
        openNative(name);
    }

    @Override
    public String asStr() {
        return getName();
    }

    private native void openNative(final String portName) throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;
}
