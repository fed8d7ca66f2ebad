/*
 * Resets a modem that has no watchdog hardware by tearing down PPP links and asking the operating
 * system to power-cycle the modem behind a serial port. The constructor wraps the port in a
 * GenericModemApi and fills a DeviceInfo of type Software. resetModem then runs, in order, the
 * disconnect, port open, modem init, vendor query and OS reboot request. It retries that sequence
 * up to seven times while holding the shared connection manager's lock.
 */
package ru.torteza.hardware.device.watchdog.software;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.system.util.os.OsApi;

public class SoftwareWatchDog extends BaseWatchDog {

    private GenericModemApi modemApi;
    private DeviceInfo deviceInfo;
    private Logger log;
    private ConnectionManager manager;
    private SerialPort port;

    /**
     * A null port is rejected at once; the same port object backs both the modem API and the name
     * later passed to the OS reboot call.
     */
    public SoftwareWatchDog(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        modemApi = new GenericModemApi(serialPort);
        deviceInfo = new DeviceInfo(DeviceType.Software);
        deviceInfo.setModel("SoftwareWatchDog");
        deviceInfo.setPort(serialPort.getName());
        port = serialPort;
        log = Logger.getLogger("watchdog");
        manager = ManagerFactory.getInstance().getManager();
        log.info("Created SoftwareWatchDog");
    }

    @Override
    public void resetModem() throws IOException {
        log.info("Пытаюсь программно перезагрузить модем");
        // Holding the connection manager's monitor across every attempt keeps other code that
        // locks it from touching PPP while the modem port is in use.
        synchronized (manager) {
            for (int i = 0; i < 7; i++) {
                try {
                    log.info("Пытаюсь остановить ppp соединение");
                    Logger.getLogger("ppp").info("Пытаюсь остановить ppp соединение");
                    // PPP is brought down before the modem port is opened, since the same serial
                    // port then carries the init commands.
                    OperationResult operationResult = manager.disconnectAll();
                    log.info("Результат останова: " + operationResult);
                    Logger.getLogger("ppp").info("Результат останова: " + operationResult);
                    log.info("Открываю порт модема: ");
                    modemApi.open();
                    new ModemIniter(modemApi).process();
                    String vendor = null;
                    
                    log.info("Get modem vendor");
                    
                    // A vendor that cannot be read becomes an empty string, so the power-off
                    // request is still built and sent.
                    try {
                        vendor = modemApi.getVendor();
                        log.info("vendor: " + vendor + ", turn off gprs module");
                    } catch (ModemException e) {
                        vendor = "";
                    }
                    // The OS receives the port name and the vendor-specific power-off request
                    // joined by a single space.
                    OsApi.getInstance().rebootModem(port.getName() + " " + ModemHelper.getPowerOffRequest(vendor));
                    log.info("Команды по перезагрузке модема успешно выполнены");
                    // Success leaves the loop at once and skips the back-off sleep; the finally
                    // block still closes the port.
                    break;
                } catch (Exception e) {
                    log.error("Ошибка при перезагрузке модема", e);
                } finally {
                    // Closing runs after every attempt, successful or not, so each new attempt
                    // opens the port afresh.
                    modemApi.close();
                }
                try {
                    // A random pause of 0 to 1999 ms separates failed attempts; an interrupt
                    // restores the flag and ends the retries.
                    Thread.sleep(new Random().nextInt(2000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Reached also when all seven attempts fail, because errors are only logged and never
        // thrown.
        log.info("Процедура программной перезагрузки модема выполнена");
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }
}
