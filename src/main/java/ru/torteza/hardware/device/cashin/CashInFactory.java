/*
 * Maps a DeviceType to a new Validator driver. Stub types are built first and need no port. Every
 * other supported type needs a SerialPort and receives the configured currency, and any type not
 * matched yields null.
 */
package ru.torteza.hardware.device.cashin;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.io.serial.SerialPort;

/**
 * Создает драйвер купюроприемника или монетоприемника по типу устройства из конфигурации.
 * Валюта берется из параметров программы.
 */
public class CashInFactory {

    private CashInFactory() {
    }

    /**
     * @return null, если тип не является приемником наличности или для него нужен порт, а он не
     * задан
     */
    public static Validator createInstance(DeviceType type, SerialPort port) {
        if (type == null) {
            return null;
        }
        // Read on every call, including calls for stubs, which do not use it.
        String currency = SystemProp.getCurrency();
        // This switch has no default, so non-stub types fall through to the port check.
        switch (type) {
            case ValidatorStub:
                return new ru.torteza.hardware.device.cashin.validator.stub.Driver();
            case ValidatorStub2:
                return new ru.torteza.hardware.device.cashin.validator.stub.Driver2();
            case ValidatorStubManual:
                return new ru.torteza.hardware.device.cashin.validator.stub.DriverManual();
        }
        // A null port gives null even for a type the second switch supports.
        if (port == null) {
            return null;
        }
        switch (type) {
            case Ccnet:
                return new ru.torteza.hardware.device.cashin.validator.ccnet.Driver(port, currency);
            case Id003:
                return new ru.torteza.hardware.device.cashin.validator.id003.Driver(port, currency);
            case Ebds:
                return new ru.torteza.hardware.device.cashin.validator.ebds.Driver(port, currency);
            case ItlValidator:
            case SspValidator:
            case NV200:
            case SmartPayout:
                // Four ITL-family types share one driver class, which also receives the type
                // itself.
                return new ru.torteza.hardware.device.cashin.validator.itl.Driver(port, currency, type);
            case EU9Coin:
                return new ru.torteza.hardware.device.cashin.coin.eu.Driver(port, currency);
            case MeiCF7000:
                return new ru.torteza.hardware.device.cashin.coin.mei.Driver(port, currency);
            case CurrenzaC2:
                return new ru.torteza.hardware.device.cashin.coin.nriC2.Driver(port, currency);
            case CCTalkCoin:
                return new ru.torteza.hardware.device.cashin.coin.cctalk.Driver(port, currency);
            // Active cash-acceptor types without a case here, such as Ict004, Mdb and GPT22, also
            // get null.
            default:
                return null;
        }
    }
}
