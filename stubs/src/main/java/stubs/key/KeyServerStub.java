/*
 * STAND-IN, not part of the program: a plain key server for the configurator's key registration
 * (ru.torteza.keyclient.KeyClient, 009 LoadKeyTask). It listens on http://127.0.0.1:<port>/
 * (loopback only) and accepts the client's form POST (type, login, password, request, hwcode).
 * Key registration activates the terminal, so this stand-in always refuses: it answers 200 with
 * header "Result-Code: 1" and no body, and never issues a server address or key.
 * Start: java -cp <classpath> stubs.key.KeyServerStub <port>
 * Terminal side: resources/key-server.properties with url=http://127.0.0.1:<port>/
 */
package stubs.key;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class KeyServerStub {

    /** Код отказа в регистрации ключа. */
    static final String REFUSED = "1";

    private final HttpServer server;

    public KeyServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                while (in.read() >= 0) {
                }
                in.close();
                ex.getResponseHeaders().add("Result-Code", REFUSED);
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: stubs.key.KeyServerStub <port>");
            System.exit(2);
        }
        KeyServerStub stub = new KeyServerStub(Integer.parseInt(args[0]));
        stub.start();
        System.out.println("Key server stand-in (always refuses) on http://127.0.0.1:" + stub.getPort() + "/");
    }
}
