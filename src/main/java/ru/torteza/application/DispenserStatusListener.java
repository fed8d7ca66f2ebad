package ru.torteza.application;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.present.Status;
import ru.torteza.hardware.device.present.StatusListener;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Состояние модуля выдачи подарков - на сервер, только при изменении
 */
public class DispenserStatusListener implements StatusListener {

    private final ClientInterface clientInterface;
    private Integer last;

    public DispenserStatusListener(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public synchronized void onStatus(Status status) {
        if (last == null || last.intValue() != status.getCode()) {
            last = status.getCode();
            clientInterface.sendStatus(new DeviceStatus(DeviceClass.PresentDispenser.getCode(), status.getCode()));
        }
    }
}
