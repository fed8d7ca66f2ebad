/*
 * Forwards coin acceptor status changes to the server as a coin acceptor device status. Init is
 * mapped to Ok first, and a status is sent only when it differs from the one last sent.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

public class CoinAcceptorStatusObserver implements ValidatorStatusListener {

    private ClientInterface server;
    /**
     * The last status sent to the server, already mapped. It is null until the first update, so
     * the first update is always sent.
     */
    private ValidatorStatus lastStatus;
    private Logger log;

    public CoinAcceptorStatusObserver(ClientInterface server) {
        if (server == null) {
            throw new IllegalArgumentException("Сервер не может быть пустой");
        }
        this.server = server;
        log = Logger.getLogger("cashin-observer");
        log.setAdditivity(false);

    }

    public void update(ValidatorStatus status) {
        if (status == ValidatorStatus.Init) {// Init is reported to the server as Ok
            status = ValidatorStatus.Ok;
        }
        // Because Init has already become Ok, a switch between Init and Ok sends nothing.
        if (lastStatus == null || lastStatus != status) {
            log.info("Изменился статус монетоприемника, текущий: " + status + " удаленный: " + lastStatus);
            lastStatus = status;
            server.sendStatus(new DeviceStatus(DeviceClass.CoinAcceptor.getCode(), status.getCode()));
        }
    }
}
