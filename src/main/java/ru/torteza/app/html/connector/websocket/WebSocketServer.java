/*
 * Application-wide singleton around a Java-WebSocket server. start creates and starts the server
 * once, stop shuts it down and clears the field so start can run again, and send broadcasts text
 * to every open connection. Incoming text goes to each registered listener in the order the
 * listeners were added. On every connection open and close, each listener that also implements
 * WebSocketConnectListener is called.
 */
package ru.torteza.app.html.connector.websocket;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

/**
 * Web socket сервер, через который браузер управляет терминалом. Один на приложение; слушает
 * только 127.0.0.1. Каждое сообщение от браузера отдается слушателям сообщений, ответы
 * рассылаются всем подключенным браузерам.
 */
public class WebSocketServer {

    private static final WebSocketServer instance = new WebSocketServer();

    private final Logger log = Logger.getLogger("gui");
    /**
     * Copy-on-write, so the socket threads can iterate over the list while another thread adds a
     * listener, with no ConcurrentModificationException.
     */
    private final List<WebSocketMessageListener> listeners = new CopyOnWriteArrayList<WebSocketMessageListener>();
    private Server server;

    private WebSocketServer() {
    }

    public static WebSocketServer getInstance() {
        return instance;
    }

    public void addMessageListener(WebSocketMessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Synchronized with stop. A second call while the server runs returns without binding another
     * port.
     */
    public synchronized void start(int port) {
        if (server != null) {
            return;
        }
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        // Address reuse lets a restart bind the same port again while the previous socket still
        // lingers in TIME_WAIT.
        server.setReuseAddr(true);
        server.start();
        log.info("WebSocket сервер запущен на порту " + port);
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            // Waits up to 1000 ms for connections to close. On interrupt the flag is restored, and
            // the field is still cleared so a later start can create a new server.
            server.stop(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        server = null;
        log.info("WebSocket сервер остановлен");
    }

    /**
     * Отправляет сообщение всем подключенным браузерам.
     */
    public void send(String message) {
        // Reads the field once into a local, so a concurrent stop that clears it cannot cause a
        // null dereference between the check and the broadcast.
        Server s = server;
        if (s == null) {
            log.error("WebSocket сервер не запущен, сообщение не отправлено: " + message);
            return;
        }
        log.debug("-> " + message);
        s.broadcast(message);
    }

    private class Server extends org.java_websocket.server.WebSocketServer {

        Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Runs once per opened connection, so two browsers connecting call connected twice.
            for (WebSocketMessageListener l : listeners) {
                if (l instanceof WebSocketConnectListener) {
                    ((WebSocketConnectListener) l).connected();
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            for (WebSocketMessageListener l : listeners) {
                if (l instanceof WebSocketConnectListener) {
                    ((WebSocketConnectListener) l).disconnected();
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            log.debug("<- " + message);
            for (WebSocketMessageListener l : listeners) {
                l.onMessage(message);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            log.error("Ошибка web socket", ex);
        }

        @Override
        public void onStart() {
        }
    }
}
