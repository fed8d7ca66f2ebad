package ru.torteza.application;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Данные принтера из очереди печати - на сервер
 */
public class PrinterInfoListener implements ru.torteza.hardware.device.print.queue.PrinterInfoListener {

    private final ClientInterface clientInterface;

    public PrinterInfoListener(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void onInfo(DeviceInfo info) {
        clientInterface.send(info);
    }
}
