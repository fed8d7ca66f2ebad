/*
 * Probes a serial port for a ccTalk coin acceptor and offers identity and poll queries through
 * ccTalkConnection. look tries each parameter set in turn: it opens the port, polls, checks the
 * equipment category and closes the port after every attempt. open and close act on the port
 * directly.
 */
package ru.torteza.hardware.device.cashin.coin.cctalk;

import java.io.IOException;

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

/**
 * Probe of a ccTalk coin acceptor at bus address 2, 9600 8N1.
 */
public class ccTalkApi implements ValidatorApi {

    private static final int COIN_ACCEPTOR_ADDRESS = 2;

    private final SerialPort port;
    private final ccTalkConnection connection;
    private final SerialParams[] params;
    private final Logger log = Logger.getLogger("coin");

    public ccTalkApi(SerialPort port) {
        this.port = port;
        connection = new ccTalkConnection(port, COIN_ACCEPTOR_ADDRESS);
        // look tries only this one parameter set.
        params = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        // Headers 246 and 244 request the manufacturer id and the product code; the replies are
        // decoded with the platform default charset.
        String vendor = new String(connection.sendMessage(0xF6));
        String model = new String(connection.sendMessage(0xF4));
        // trim drops the joining space when either part is empty.
        return new ValidatorInfo((vendor + " " + model).trim());
    }

    /**
     * Simple poll: the device answers with an empty ACK.
     */
    @Override
    public void test() throws IOException {
        connection.sendMessage(0xFE);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    /**
     * Found when the device on address 2 answers a simple poll and names its category "Coin
     * Acceptor". The port is closed on every path.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        for (SerialParams sp : getAvailableParameters()) {
            try {
                log.info(port.getName() + " Ищу ccTalk монетоприемник с параметрами: " + sp);
                port.putParams(sp);
                port.open();
                test();
                // Header 245 requests the equipment category, which is compared without regard to
                // case.
                String category = new String(connection.sendMessage(0xF5)).trim();
                if ("Coin Acceptor".equalsIgnoreCase(category)) {
                    log.info(port.getName() + " Нашли");
                    // A match returns null; the device is reported absent only by the exception
                    // thrown after every parameter set has failed.
                    return null;
                }
                log.info(port.getName() + " Категория устройства: " + category);
            } catch (Exception ex) {
                log.error(port.getName() + " Не нашли");
            } finally {
                port.close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.CCTalkCoin;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }
}
