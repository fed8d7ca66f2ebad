package ru.torteza.ppp;

/**
 * Состояния соединения, которые возвращает ConnectionManager.getConnectionState
 */
public class ConnectionState {
    // состояние не получено, причина - в ConnectionManager.getLastError
    public static final int ERROR = -1;
    public static final int OK_DISCONNECTED = 0;
    public static final int OK_CONNECTED = 1;
}
