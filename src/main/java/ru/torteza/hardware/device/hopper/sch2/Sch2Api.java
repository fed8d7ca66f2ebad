/*
 * Probes a serial port for an SCH2 hopper by trying each offered parameter set in turn: it applies
 * the set, opens the port, sends a simple poll and asks for the equipment category. The ccTalk
 * calls come from PayoutApi, which is built on the given port with the "payout" logger.
 */
package ru.torteza.hardware.device.hopper.sch2;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.proto.cctalk.v2.payout.PayoutApi;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * ccTalk SCH2 hopper at bus address 3, 9600 8N1.
 */
public class Sch2Api extends PayoutApi implements SerialDeviceApi {

    /**
     * One-element array that getAvailableParameters returns itself, not a copy.
     */
    private final SerialParams[] params;

    public Sch2Api(SerialPort port) {
        super(port, Logger.getLogger("payout"));
        params = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    /**
     * Found when the device answers a simple poll and names its category "Payout". The port is
     * closed on every path.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        for (SerialParams sp : getAvailableParameters()) {
            try {
                log.info(port.getName() + " Ищу хоппер SCH2 с параметрами: " + sp);
                // Parameters are applied before open, so each attempt opens the port with them.
                port.putParams(sp);
                open();
                simplePoll();
                // The category is trimmed, then compared ignoring case.
                String category = requestEquipmentCategoryId().trim();
                if ("Payout".equalsIgnoreCase(category)) {
                    log.info(port.getName() + " Нашли");
                    // Ends the search at once, without trying any remaining parameter sets.
                    return null;
                }
                // A device of another category counts as not found, and the next parameter set is
                // tried.
                log.info(port.getName() + " Категория устройства: " + category);
            } catch (Exception ex) {
                // Any failure, from open to the category request, is only logged, and the loop
                // moves on to the next set.
                log.error(port.getName() + " Не нашли");
            } finally {
                close();
            }
        }
        // Reached only after every parameter set has failed or named another category.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.SCH2Hopper;
    }
}
