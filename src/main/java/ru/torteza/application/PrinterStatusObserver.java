/*
 * Reports printer status changes to the server and forwards printer error comments to it as
 * events. Each update first clears the paper-near-end sign when the sensor is unused, skips a
 * status equal to the last one sent, then sends a device status code with a flag.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

/*
 * Сообщает серверу об изменениях статуса принтера и об ошибках
 **/
public class PrinterStatusObserver implements ru.torteza.hardware.device.print.status.PrinterStatusObserver {

    private ClientInterface server;
    // используется ли датчик окончания бумаги
    private boolean usePaperNearEndSensor;
    //Последний статус принтера
    private PrinterStatus lastStatus;
    /**
     * Holds the last status sent, compared in update to suppress repeated sends.
     */
    private Logger log;

    public PrinterStatusObserver(ClientInterface server, boolean usePaperNearEndSensor) {
        if (server == null) {
            throw new IllegalArgumentException("Нуждаюсь в сервере");
        }
        this.server = server;
        this.usePaperNearEndSensor = usePaperNearEndSensor;

        log = Logger.getLogger("print");
        log.setAdditivity(false);
    }

    public void update(DeviceClass deviceClass, PrinterStatus status) {

        //если датчик не используется, признак скорого окончания бумаги не учитываем
        if (!usePaperNearEndSensor) {
            // This changes the caller's status object before the comparison, so near-end changes
            // never cause a send while the sensor is unused.
            status.setPaperNearEnd(false);
        }

        //сравнение статусов
        if (status.equals(lastStatus)) {
            return;
        }

        // Precedence: offline gives -2 before paper end (1), which comes before error (-6); for
        // example, online with paper end and error gives 1.
        int deviceStatus = 0;
        int flags = 0;
        if (!status.isOnline()) {
            deviceStatus = -2;
        } else {
            if (status.isPaperEnd()) {
                deviceStatus = 1;
            } else {
                if (status.isError()) {
                    deviceStatus = -6;
                }
            }
        }
        if (status.isPaperNearEnd()) {
            flags = 1;
        }
        server.sendStatus(new DeviceStatus(deviceClass.getCode(), deviceStatus, flags));
        // Stored only after sending, so an equal status next time is skipped.
        lastStatus = status;
        log.info(">>Изменился статус принтера: " + status);
    }

    public void errorEvent(String comment) {
        server.sendEvent(new Event(EventType.KkmEvent, comment));
    }
}
