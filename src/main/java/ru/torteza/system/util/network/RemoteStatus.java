package ru.torteza.system.util.network;

/**
 * Биты статуса терминала, который сервер присылает в заголовке пакета (PackageHeader.status).
 */
public final class RemoteStatus {
    /** терминал заблокирован сервером */
    public static final int BLOCKED = 1;
    /** есть обновление программы */
    public static final int UPDATE = 2;
    /** есть обновление данных */
    public static final int UPDATE_DATA = 4;
    /** заблокированному терминалу разрешено отправлять пакеты */
    public static final int CAN_SEND = 8;
    /** нужно VPN-подключение */
    public static final int VPN = 16;

    private RemoteStatus() {
    }
}
