package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.KkmListener;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Ошибки и события фискального регистратора - событиями на сервер, данные Z-отчетов - на сервер
 */
public class KkmErrorListener implements KkmListener {

    private final Logger log = Logger.getLogger("printer");
    private final ClientInterface clientInterface;

    public KkmErrorListener(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void onError(Operation operation, String procedure, String message) {
        String text = "Ошибка ККМ " + procedure + ": " + message
                + (operation == null ? "" : ", операция " + operation.getIdOperation());
        log.error(text);
        clientInterface.sendEvent(new Event(EventType.KkmEvent, text));
    }

    @Override
    public void onEvent(String message) {
        log.info("Событие ККМ: " + message);
        clientInterface.sendEvent(new Event(EventType.KkmEvent, message));
    }

    @Override
    public void onZReportInfo(ZReportInfo info) {
        log.info("Z-отчет: " + info);
        clientInterface.sendZReportInfo(info);
    }
}
