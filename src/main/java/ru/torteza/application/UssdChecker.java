package ru.torteza.application;

import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.date.DateStore;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.modem.Operator;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Раз в 6 часов (время последнего запроса хранится в DateStore) опрашивает модем: модель, IMEI,
 * IMSI, оператор, уровень сигнала и, если задан запрос и включена проверка, баланс USSD-запросом.
 * Результат отправляется на сервер как ModemState. На время опроса ppp-соединения разрываются.
 */
public class UssdChecker implements Runnable {

    private static final long PERIOD = 6L * 60 * 60 * 1000;

    private final Logger log = Logger.getLogger("modem");
    private final ClientInterface clientInterface;
    private final DateStore dateStore;
    private final String ussdRequest;
    private final SerialPort port;
    private final boolean ussdCheck;

    public UssdChecker(ClientInterface clientInterface, DateStore dateStore, String ussdRequest, SerialPort port, boolean ussdCheck) {
        this.clientInterface = clientInterface;
        this.dateStore = dateStore;
        this.ussdRequest = ussdRequest;
        this.port = port;
        this.ussdCheck = ussdCheck;
    }

    @Override
    public void run() {
        log.info("Start thread");
        while (!Thread.currentThread().isInterrupted()) {
            Date last = dateStore.getDate();
            if (last == null || System.currentTimeMillis() - last.getTime() > PERIOD) {
                try {
                    // Stored before the poll, so a failed poll waits the same period as a good one.
                    dateStore.setDate(new Date());
                    clientInterface.sendModemState(check());
                } catch (Exception ex) {
                    log.error("Ошибка при опросе модема", ex);
                }
            }
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop thread");
    }

    private ModemState check() throws Exception {
        ConnectionManager manager = ManagerFactory.getInstance().getManager();
        synchronized (manager) {
            log.info("Останавливаю ppp соединения: " + manager.disconnectAll());
            GenericModemApi modem = new GenericModemApi(port);
            try {
                modem.open();
                new ModemIniter(modem).process();
                ModemState ms = new ModemState();
                ms.setModel(modem.getVendor() + " " + modem.getModel());
                ms.setImei(String.valueOf(modem.getImei()));
                ms.setImsi(String.valueOf(modem.getImsi()));
                modem.setRegistrationMode(2);
                Registration reg = modem.getRegistration();
                log.info("Регистрация в сети: " + reg);
                if (reg.getState() == 1 || reg.getState() == 5) {
                    ms.setSignalLevel(modem.getSignalLevel());
                    ms.setOperator(new Operator(modem.getOperatorId(), modem.getOperatorName()));
                    if (ussdCheck && ussdRequest != null && !ussdRequest.isEmpty()) {
                        ms.setBalance(modem.executeUssd(ussdRequest, true));
                    }
                }
                log.info("Состояние модема: модель " + ms.getModel() + ", сигнал " + ms.getSignalLevel() + ", баланс " + ms.getBalance());
                return ms;
            } finally {
                modem.close();
            }
        }
    }
}
