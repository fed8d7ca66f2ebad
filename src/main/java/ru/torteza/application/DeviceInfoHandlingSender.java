package ru.torteza.application;

import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Отправляет на сервер данные и состояния устройств слоя hdw (считыватели карт, банковский модуль)
 */
public class DeviceInfoHandlingSender extends DeviceInfoSender implements DeviceStateListener {

    private final ClientInterface clientInterface;

    public DeviceInfoHandlingSender(ClientInterface clientInterface) {
        super(clientInterface);
        this.clientInterface = clientInterface;
    }

    @Override
    public void onState(DeviceState state) {
        clientInterface.sendStatus(new DeviceStatus(state.getDeviceClass(), state.getState(), state.getFlags()));
    }
}
