/*
 * Represents the Crt571 device type for serial probing. Unlike Crt530Api, look takes its candidate
 * port settings from the search module found under "cvd" and "crt571", reconfiguring the held port
 * and calling search for each until one returns normally. open and close do nothing.
 */
package ru.torteza.hardware.device.cvd;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hardware.search.SearchableFactory;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Crt571Api implements SerialDeviceApi {

    private SerialPort port;

    public Crt571Api(SerialPort port) {
        this.port = port;
    }

    /**
     * Lists two settings differing only in baud rate, 9600 and 115200, both with eight data bits,
     * one stop bit and no parity.
     */
    @Override
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        };
    }

    /**
     * A match is the normal return, whose value is null. With preferred false this always throws.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        if (preferred) {
            Searchable src = SearchableFactory.create("cvd", "crt571");
            // With no module the probe stops here, with a message carrying a bracketed note on
            // missing external libraries.
            if (src == null) {
                throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType()
                        + "[Нет внешних библиотек]");
            }
            // The candidates come from the search module, not getAvailableParameters. preferred
            // is true inside this branch, so index 0 is always requested.
            for (SerialParams params : src.getSerialSearchable().getSearchParams(preferred ? 0 : 1)) {
                port.putParams(params);
                try {
                    // Only NotFoundException moves to the next candidate; an empty candidate list
                    // goes straight to the final throw.
                    src.getSerialSearchable().search(port);
                    //нашли
                    return null;
                } catch (NotFoundException ignore) {
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Crt571;
    }

    @Override
    public void open() throws IOException {
        //ничего не делаем
    }

    @Override
    public void close() {
        //ничего не делаем
    }
}
