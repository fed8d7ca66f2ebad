package ru.torteza.app.html.connector.websocket;

/**
 * Слушатель подключения и отключения браузера.
 */
public interface WebSocketConnectListener {

    void connected();

    void disconnected();
}
