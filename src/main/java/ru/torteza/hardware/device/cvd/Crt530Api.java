/*
 * Represents the Crt530 device type for serial probing: look obtains a search module under "cvd"
 * and "crt530" and, for each entry of getAvailableParameters, reconfigures the held port and asks
 * the module to recognise the device. The first normal return from search ends probing; open and
 * close are empty.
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

public class Crt530Api implements SerialDeviceApi {

    private SerialPort port;

    public Crt530Api(SerialPort port) {
        this.port = port;
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        };
    }

    /**
     * A match is the normal return, whose value is null. With preferred false this always throws.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        if (preferred) {
            Searchable src = SearchableFactory.create("cvd", "crt530");
            // A null module is reported with an extra bracketed note about missing external
            // libraries, so this message differs from the one thrown at the end.
            if (src == null) {
                throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType()
                        + "[Нет внешних библиотек]");
            }
            for (SerialParams params : getAvailableParameters()) {
                // Applied before every search and left in place afterwards, so after a miss the
                // port stays at 9600 baud 8N1.
                port.putParams(params);
                try {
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
        return DeviceType.Crt530;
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
