package ru.torteza.app.html.connector.websocket;

/**
 * Слушатель сообщений, пришедших от браузера.
 */
public interface WebSocketMessageListener {

    void onMessage(String message);
}
