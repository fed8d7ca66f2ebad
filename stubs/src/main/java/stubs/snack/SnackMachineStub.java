package stubs.snack;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Stand-in for the snack machine controller that snack.machine.api.SnackMachineAPI talks to (TCP,
 * binary). A request is [command, n, n data bytes, 0]; an answer starts with the command echo and
 * the number of bytes that follow, 16-bit values low byte first, the price as 8 bytes
 * little-endian, texts as 50 bytes cp1251. Listens on loopback only.
 *
 * State: slots 1..N with a count, price and names. A dispense request (104) is answered at once;
 * then the machine drops the snacks, takes them off the slot and pushes the dispense result (105:
 * result, drop state 1 = dropped, 0 = nothing), which the client acknowledges with [105, 0, 0].
 * Result codes: 0 done, 1 no such slot, 2 not enough snacks.
 *
 * Start: java -cp target/classes stubs.snack.SnackMachineStub [port] (2180 by default).
 */
public class SnackMachineStub {

    private static final Charset CP1251 = Charset.forName("cp1251");

    private final ServerSocket server;
    private final int[] counts = {5, 3, 0, 8};
    private final double[] prices = {25.0, 40.5, 30.0, 15.0};
    private final String[] names = {"Chips", "Chocolate bar", "Cookies", "Water"};

    public SnackMachineStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        SnackMachineStub stub = new SnackMachineStub(args.length > 0 ? Integer.parseInt(args[0]) : 2180);
        System.out.println("Snack machine stand-in on " + stub.server.getLocalSocketAddress());
        stub.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves one connection after another until the server socket is closed. */
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("Connection closed: " + e.getMessage());
                }
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(InputStream is, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(is);
        while (true) {
            int command;
            try {
                command = in.readUnsignedByte();
            } catch (EOFException e) {
                return;
            }
            byte[] data = new byte[in.readUnsignedByte()];
            in.readFully(data);
            in.readUnsignedByte(); // trailer 0
            ByteBuffer d = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int slot = data.length >= 2 ? d.getShort() & 0xffff : 0;
            int count = data.length >= 4 ? d.getShort() & 0xffff : 0;
            boolean known = slot >= 1 && slot <= counts.length;
            switch (command) {
                case 101:
                    send(out, start(7, command).put((byte) 0).put((byte) 1).put((byte) 0)
                            .putShort((short) counts.length));
                    break;
                case 102:
                case 103:
                    if (command == 103 && known) {
                        counts[slot - 1] = count;
                    }
                    send(out, start(7, command).put((byte) (known ? 0 : 1)).putShort((short) slot)
                            .putShort((short) (known ? counts[slot - 1] : 0)));
                    break;
                case 104: {
                    int result = !known ? 1 : counts[slot - 1] < count ? 2 : 0;
                    send(out, start(7, command).put((byte) result).putShort((short) slot)
                            .putShort((short) (known ? counts[slot - 1] : 0)));
                    if (result == 0) {
                        counts[slot - 1] -= count;
                        System.out.println("Dispensed " + count + " of slot " + slot + ", left " + counts[slot - 1]);
                    }
                    send(out, start(5, 105).put((byte) result).putShort((short) (result == 0 ? 1 : 0)));
                    break;
                }
                case 105:
                    // acknowledgement of the pushed dispense result: no answer
                    break;
                case 106: {
                    ByteBuffer a = start(161, command).put((byte) (known ? 0 : 1));
                    a.putDouble(known ? prices[slot - 1] : 0);
                    putText(a, known ? names[slot - 1] : "", 50);
                    putText(a, known ? names[slot - 1] + ", slot " + slot : "", 50);
                    putText(a, known ? "snack" + slot + ".png" : "", 50);
                    send(out, a);
                    break;
                }
                default:
                    System.out.println("Unknown command " + command);
            }
        }
    }

    private static ByteBuffer start(int size, int command) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put((byte) command).put((byte) (size - 2));
    }

    private static void putText(ByteBuffer a, String text, int size) {
        byte[] b = text.getBytes(CP1251);
        a.put(b, 0, Math.min(b.length, size));
        for (int i = b.length; i < size; i++) {
            a.put((byte) 0);
        }
    }

    private static void send(OutputStream out, ByteBuffer a) throws IOException {
        out.write(a.array());
        out.flush();
    }
}
