/*
 * Stands for the CdmStub device type in serial probing: look asks a search module, fetched by the
 * keys "cdm" and "cdmstub", to recognise the device on the held port under each offered parameter
 * set. open and close do nothing, so look is the only code that touches the port.
 */
package ru.torteza.hardware.device.cdm;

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

public class CdmStub implements SerialDeviceApi {

    private SerialPort port;

    public CdmStub(SerialPort port) {
        this.port = port;
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        };
    }

    /**
     * Returns null on a match; preferred false or no match ends in NoSuchDeviceException.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        if (preferred) {
            Searchable src = SearchableFactory.create("cdm", "cdmstub");
            if (src == null) {
                throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType()
                        + "[Нет внешних библиотек]");
            }
            for (SerialParams params : getAvailableParameters()) {
                // Settings are applied before each search and not restored, so the port keeps the
                // last set tried.
                port.putParams(params);
                try {
                    // A normal return counts as a match; NotFoundException moves to the next set,
                    // other exceptions leave look.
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
        return DeviceType.CdmStub;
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
