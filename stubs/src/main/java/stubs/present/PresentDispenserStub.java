package stubs.present;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the present (candy) dispenser controller that
 * ru.torteza.hardware.device.present.leader.LeaderApi talks to: one newline-terminated command per
 * TCP connection, answered with a decimal status line. It holds a count of items: "type=status"
 * answers ready (207) or empty (223), "type=extradition number=1" gives one item (ready) or
 * none (empty), "type=reset" gets no answer. Listens on loopback only.
 *
 * Start: java -cp target/classes stubs.present.PresentDispenserStub [port] [items]
 * (port 20000 and 10 items by default).
 */
public class PresentDispenserStub {

    private static final int STATUS_OK = 0xCF;
    private static final int STATUS_EMPTY = 0xDF;

    private int items;

    public PresentDispenserStub(int items) {
        this.items = items;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20000;
        int items = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        PresentDispenserStub stub = new PresentDispenserStub(items);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Present dispenser stand-in on " + server.getLocalSocketAddress() + ", items: " + items);
            while (true) {
                try (Socket socket = server.accept()) {
                    stub.serve(socket);
                } catch (IOException e) {
                    System.out.println("Connection failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        String command = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine();
        if (command == null || command.startsWith("type=reset")) {
            return;
        }
        boolean ready = items > 0;
        if (command.startsWith("type=extradition") && ready) {
            items--;
            System.out.println("Present given, left: " + items);
        }
        OutputStream out = socket.getOutputStream();
        out.write(((ready ? STATUS_OK : STATUS_EMPTY) + "\n").getBytes("US-ASCII"));
        out.flush();
    }
}
