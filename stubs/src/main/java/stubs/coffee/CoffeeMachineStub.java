package stubs.coffee;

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
 * Stand-in for the coffee machine controller that coffee.machine.api.CoffeeMachineAPI talks to
 * (TCP, binary). A request is [command, n, n parameter bytes]; each answer has the fixed size the
 * client reads, starts with the command echo and the number of bytes that follow, and is written
 * in one piece. 16-bit values are low byte first, doubles are 8 bytes little-endian. Listens on
 * loopback only.
 *
 * State: mode, status, counter of drinks made, 12 containers (fullness in percent), three recipes
 * and three toppings. A drink made takes the ingredients from the containers and a topping, adds
 * one to the counter and keeps the machine busy (status 120) for the preparation time, then the
 * status is back to 1000 (waiting). Block codes as in coffee.machine.model.code.CMB.
 *
 * Start: java -cp target/classes stubs.coffee.CoffeeMachineStub [port] [preparation ms]
 * (port 2080 and 3000 ms by default).
 */
public class CoffeeMachineStub {

    private static final int WAIT = 1000;
    private static final int PREPARING = 120;
    private static final Charset CP1251 = Charset.forName("cp1251");

    /** number, sugar (-1 = buyer chooses), mixer, topping, cost in cents, id, name, full name, ingredients {container, id, amount %, delay mixer, delay next, water} */
    private static final Object[][] RECIPES = {
        {1, -1, 1, 0, 1500, 11, "Espresso", "Espresso coffee", new double[][] {{0, 1, 2.0, 0, 0, 40}}},
        {2, -1, 1, 1, 2000, 12, "Cappuccino", "Cappuccino with milk", new double[][] {{0, 1, 2.0, 0, 0, 60}, {1, 2, 3.0, 5, 0, 90}}},
        {3, 0, 1, 0, 1200, 13, "Tea", "Black tea", new double[][] {{2, 3, 2.0, 0, 0, 150}}},
    };

    private final ServerSocket server;
    private final long preparationMs;
    private int mode = 2;
    private int countDrink;
    private int lastDrink;
    private long busyUntil;
    private final double[] fullness = new double[12];
    /** id, count, cost in whole units (Topping keeps the number as sent, Drink divides its cost by 100), name */
    private final Object[][] toppings = {
        {1, 10, 3, "Syrup"}, {2, 10, 2, "Cream"}, {3, 0, 3, "Chocolate"},
    };

    public CoffeeMachineStub(int port, long preparationMs) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.preparationMs = preparationMs;
        for (int i = 0; i < fullness.length; i++) {
            fullness[i] = 100.0;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2080;
        long prep = args.length > 1 ? Long.parseLong(args[1]) : 3000;
        CoffeeMachineStub stub = new CoffeeMachineStub(port, prep);
        System.out.println("Coffee machine stand-in on " + stub.server.getLocalSocketAddress());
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
            byte[] params = new byte[in.readUnsignedByte()];
            in.readFully(params);
            ByteBuffer p = ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN);
            byte[] answer = answer(command, p);
            if (answer != null) {
                out.write(answer);
                out.flush();
            }
        }
    }

    private synchronized byte[] answer(int command, ByteBuffer p) {
        ByteBuffer a;
        switch (command) {
            case 1:
                a = start(13, command);
                a.put((byte) mode).putShort((short) status()).putShort((short) 0).putShort((short) 92)
                        .putShort((short) lastDrink).putShort((short) countDrink);
                return a.array();
            case 2: {
                int m = p.get();
                int block = m < 0 || m > 6 ? 4 : isBusy() ? 3 : 0;
                if (block == 0) {
                    mode = m;
                }
                a = start(4, command);
                a.put((byte) block).put((byte) mode);
                return a.array();
            }
            case 7: {
                int c = p.get();
                double f = p.getDouble();
                int block = c < 0 || c >= fullness.length ? 101 : f < 0 || f > 100 ? 102 : 0;
                if (block == 0) {
                    fullness[c] = f;
                }
                a = start(12, command);
                a.put((byte) block).put((byte) c).putDouble(block == 101 ? 0 : fullness[c]);
                return a.array();
            }
            case 8: {
                int c = p.get();
                int block = c < 0 || c >= fullness.length ? 101 : 0;
                a = start(12, command);
                a.put((byte) block).put((byte) c).putDouble(block == 0 ? fullness[c] : 0);
                return a.array();
            }
            case 9:
            case 10: {
                int drink = p.getShort() & 0xffff;
                int sugar = p.get();
                int topping = command == 9 ? p.getShort() & 0xffff : 0;
                int block = check(drink, sugar, topping);
                if (command == 9 && block == 0) {
                    make(drink, sugar, topping);
                }
                a = start(12, command);
                a.put((byte) block);
                // containers C, 1-4, sugar, cups: 1 = empty; mixer and water always ready
                for (int i = 0; i < 7; i++) {
                    a.put((byte) (fullness[i] <= 0 ? 1 : 0));
                }
                a.put((byte) 0).put((byte) 0);
                return a.array();
            }
            case 11: {
                int drink = p.getShort() & 0xffff;
                a = start(181, command);
                Object[] r = recipe(drink);
                if (r == null) {
                    a.put((byte) 100).putShort((short) drink);
                    return a.array();
                }
                double[][] ingr = (double[][]) r[8];
                a.put((byte) 0).putShort((short) drink).put((byte) (int) (Integer) r[1]).put((byte) (int) (Integer) r[2])
                        .put((byte) ingr.length).put((byte) (int) (Integer) r[3]);
                for (double[] i : ingr) {
                    a.put((byte) i[0]).putShort((short) i[1]).putDouble(i[2])
                            .putShort((short) i[3]).putShort((short) i[4]).putShort((short) i[5]);
                }
                a.position(181 - 104);
                a.putShort((short) (int) (Integer) r[4]).putShort((short) (int) (Integer) r[5]);
                putText(a, (String) r[6], 50);
                putText(a, (String) r[7], 50);
                return a.array();
            }
            case 12: {
                int n = p.get();
                a = start(73, command);
                Object[] t = n >= 1 && n <= toppings.length ? toppings[n - 1] : null;
                if (t == null) {
                    a.put((byte) 0);
                    return a.array();
                }
                a.put((byte) 0).putShort((short) (int) (Integer) t[0]).putShort((short) (int) (Integer) t[1])
                        .putShort((short) (int) (Integer) t[2]);
                putText(a, (String) t[3], 64);
                return a.array();
            }
            default:
                System.out.println("Unknown command " + command);
                return null;
        }
    }

    private static ByteBuffer start(int size, int command) {
        ByteBuffer a = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        a.put((byte) command).put((byte) (size - 2));
        return a;
    }

    private static void putText(ByteBuffer a, String text, int size) {
        byte[] b = text.getBytes(CP1251);
        a.put(b, 0, Math.min(b.length, size));
        for (int i = b.length; i < size; i++) {
            a.put((byte) 0);
        }
    }

    private boolean isBusy() {
        return System.currentTimeMillis() < busyUntil;
    }

    private int status() {
        return isBusy() ? PREPARING : WAIT;
    }

    private static Object[] recipe(int drink) {
        for (Object[] r : RECIPES) {
            if ((Integer) r[0] == drink) {
                return r;
            }
        }
        return null;
    }

    /** Block code for preparing this drink now. */
    private int check(int drink, int sugar, int topping) {
        if (mode != 2) {
            return 1;
        }
        if (isBusy()) {
            return 3;
        }
        Object[] r = recipe(drink);
        if (r == null) {
            return 100;
        }
        if (sugar < 0 || sugar > 6) {
            return 103;
        }
        for (double[] i : (double[][]) r[8]) {
            if (fullness[(int) i[0]] < i[2]) {
                return 104;
            }
        }
        if (topping > 0 && (topping > toppings.length || (Integer) toppings[topping - 1][1] <= 0)) {
            return 104;
        }
        return 0;
    }

    private void make(int drink, int sugar, int topping) {
        for (double[] i : (double[][]) recipe(drink)[8]) {
            fullness[(int) i[0]] -= i[2];
        }
        if (topping > 0) {
            toppings[topping - 1][1] = (Integer) toppings[topping - 1][1] - 1;
        }
        lastDrink = drink;
        countDrink++;
        busyUntil = System.currentTimeMillis() + preparationMs;
        System.out.println("Drink " + drink + " (sugar " + sugar + ", topping " + topping + ") made, total " + countDrink);
    }
}
