/*
 * Talks to the EU-9 coin acceptor over a serial port using fixed five-byte frames. Channel
 * commands are written and answered through readAnswer, which also processes any event frames that
 * arrive first. readEvent polls for events on its own and passes accepted coins to the registered
 * EventListener. Acceptance as a whole is switched by the DTR line, and look probes for the device
 * by sending a channel-disable command.
 */
package ru.torteza.hardware.device.cashin.coin.eu;

import java.io.IOException;
import java.util.HashMap;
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

public class EU9Api implements ValidatorApi {

    public static final int
            CHANNEL_COUNT = 12;

    private final SerialPort port;
    private Logger log;
    private EventListener listener;
    /**
     * true holds the single 19200 8N1 setting; false holds none, so look(false) tries nothing and
     * throws NoSuchDeviceException.
     */
    private Map<Boolean, SerialParams[]> serialParams;

    public EU9Api(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;

        if (this.log == null) {
            this.log = Logger.getLogger("coin");
        }

        port.setTimeout(50);

        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true, new SerialParams[]{
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)});
        serialParams.put(false, new SerialParams[0]);
    }

    public void open() throws IOException {
        port.open();
    }

    public EventListener getListener() {
        return listener;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void close() {
        port.close();
    }

    /**
     * Acceptance is switched only through the DTR line; no frame is sent.
     */
    public void setEnable(boolean enable) throws IOException {
        port.setDTR(enable);
    }

    public void enableChannel(int channelId) throws IOException {
        operateChannel(channelId, 0x0F);
    }

    public void disableChannel(int channelId) throws IOException {
        operateChannel(channelId, 0x8F);
    }

    private void operateChannel(int channelId, int functionId) throws IOException {
        byte[] req = new byte[5];

        req[0] = BU.c(0xE2);
        // The second byte selects the channel: channel 2 gives 4 + 14 = 18 (0x12).
        req[1] = BU.c(4 + channelId * 7);
        req[2] = BU.c(0x55);
        req[3] = BU.c(functionId);
        req[4] = 0;

        req[4] = getCrc(req);

        log.debug(">>" + BU.toString(req));

        port.write(req);

        byte[] res = readAnswer(req);

        log.debug("<<" + BU.toString(res));

        if (!checkCrc(res)) {
            throw new IOException("Crc is not correct: " + BU.toString(res));
        }

        // The reply must echo the channel byte at position 1 and the function code at position 2,
        // one place earlier than in the request.
        if (req[1] != res[1] || req[3] != res[2]) {
            throw new IOException("Answer is not correct, req=" + BU.toString(req) + ", res=" + BU.toString(res));
        }
    }

    /**
     * Reads until a 0xE2 start byte, then takes four more bytes as the answer. Event frames met on
     * the way are processed in place, and any other byte is logged and dropped. The loop ends only
     * by returning or by an exception from the port.
     */
    private byte[] readAnswer(byte[] cmd) throws IOException {

        while (true) {
            int b = port.readByte();
            if (b == 0xE2) {
                byte[] res = port.read(4);
                byte[] ans = new byte[5];
                ans[0] = BU.c(0xE2);
                System.arraycopy(res, 0, ans, 1, 4);
                return ans;
            } else if (b >= 0x90 && b <= 0x99) {
                readEvent(BU.c(b));
            } else {
                log.error("Read wrong byte: " + BU.toHex(b));
            }
        }
    }

    /**
     * With start 0, returns at once if no byte is waiting, otherwise discards bytes until one
     * falls in 0x90..0x99; a nonzero start counts as a start byte already read. Four more bytes
     * complete the five-byte event.
     */
    public void readEvent(int start) throws IOException {
        if (start == 0) {
            if (port.avaliable() > 0) {
                while (true) {
                    start = port.readByte();
                    if (start >= 0x90 && start <= 0x99) {
                        log.debug("Start byte is found");
                        break;
                    } else {
                        log.debug("Read wrong byte: " + BU.toHex(start));
                    }
                }
            } else {
                return;
            }
        }

        byte[] res = port.read(4);
        byte[] ans = new byte[5];
        ans[0] = BU.c(start);
        System.arraycopy(res, 0, ans, 1, 4);

        log.debug("Read event: " + BU.toString(ans));

        processEvent(ans);
    }

    /**
     * Only start byte 0x97 is acted on: its fourth byte goes to the listener as the nominal, and
     * with no listener the event is only logged.
     */
    private void processEvent(byte[] event) {
        if (BU.c(event[0]) == 0x97) {
            log.info("Event: " + BU.toString(event));
            log.info("Coin accepted");
            if (listener != null) {
                log.info("Notify listener");
                listener.onCoin(event[3]);
            }
        } else {
            log.debug("Unknown event: " + BU.toString(event));
        }
    }

    /**
     * Plain byte sum of every byte but the last, wrapping modulo 256; for E2 12 55 0F the sum is
     * 0x158, kept as 0x58.
     */
    private byte getCrc(byte[] res) {
        byte crc = 0;
        for (int i = 0; i < res.length - 1; i++) {
            crc += BU.c(res[i]);
        }

        return crc;
    }

    private boolean checkCrc(byte[] res) {
        byte crc = getCrc(res);
        return res[res.length - 1] == crc;
    }

    @Override
    public void test() throws IOException {
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        return new ValidatorInfo("-");
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return serialParams.get(true);
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Each setting is tried by opening the port and sending disableChannel(0); the first valid
        // answer ends the search, and the port is closed after every try.
        for (SerialParams params : serialParams.get(preferred)) {
            try {
                log.info(port.getName() + " Ищу EU9 с параметрами: " + params);
                port.putParams(params);
                port.open();
                disableChannel(0);
                log.info(port.getName() + " Нашли");
                return null;
            } catch (Exception ex) {
                log.error(port.getName() + " Не нашли");
            } finally {
                port.close();
            }
        }

        throw new NoSuchDeviceException();
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.EU9Coin;
    }
}
