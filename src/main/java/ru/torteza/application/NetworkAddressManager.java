package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.srv.connector.ServerInterface;

/**
 * Периодическая проверка адресов сервера коннектором (выбор доступного адреса)
 */
public class NetworkAddressManager implements Runnable {

    private final Logger log = Logger.getLogger("net");
    private final ServerInterface serverInterface;

    public NetworkAddressManager(ServerInterface serverInterface) {
        this.serverInterface = serverInterface;
    }

    @Override
    public void run() {
        try {
            serverInterface.checkServerAddresses();
        } catch (Throwable ex) {
            log.error("Ошибка проверки адресов сервера", ex);
        }
    }
}
