package ru.torteza.application;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Отправляет на сервер данные устройства (тип, серийный номер, прошивка)
 */
public class DeviceInfoSender implements DeviceInfoListener {

    private final ClientInterface clientInterface;

    public DeviceInfoSender(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void onDeviceInfo(DeviceInfo info) {
        clientInterface.send(info);
    }
}
