package ru.torteza.hardware.device.cashin.validator.gpt22;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.mdb.MDBApi;
import ru.torteza.io.serial.SerialPort;

/**
 * Купюроприемник GPT22: подключается так же, как MDB-купюроприемник (через последовательный
 * адаптер MDB, 38400 8N1), и ищется тем же опросом; отличается только типом устройства.
 */
public class Gpt22Api extends MDBApi {

    public Gpt22Api(SerialPort serialPort, Logger log) {
        super(serialPort, log);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.GPT22;
    }
}
