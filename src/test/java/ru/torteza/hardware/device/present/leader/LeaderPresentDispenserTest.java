/*
 * Runs the leader dispenser built by Factory.createNetwork on its own thread, against a loopback
 * server thread that reads one line per connection, records it in requests and answers it. Status
 * requests take answers from statusAnswers in order and get 207 once that queue is empty; every
 * other request gets 207. The dispenser's status listener pushes each code into statuses, so tests
 * wait on these queues with timeouts instead of sleeping.
 */
package ru.torteza.hardware.device.present.leader;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.hardware.device.present.DispenserNetworkOptions;
import ru.torteza.hardware.device.present.DispenserOptions;
import ru.torteza.hardware.device.present.Factory;

/**
 * The leader present dispenser against a loopback ServerSocket that plays the dispenser's service.
 */
public class LeaderPresentDispenserTest {

    private ServerSocket server;
    private final BlockingQueue<String> statusAnswers = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    private Thread dispenserThread;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system pick a free port, which startDispenser reads back. Binding to
        // loopback keeps the service local.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "leader-service");
        t.setDaemon(true);
        t.start();
    }

    private void startDispenser() {
        DispenserOptions pdo = new DispenserOptions();
        DispenserNetworkOptions pnc = new DispenserNetworkOptions();
        pnc.setHost("127.0.0.1");
        pnc.setPort(server.getLocalPort());
        // The first lambda puts each reported status code into the statuses queue; the second
        // ignores its callback.
        Dispenser d = Factory.createNetwork("leader", pdo, pnc, s -> statuses.add(s.getCode()), di -> { });
        dispenserThread = new Thread(d, "present");
        dispenserThread.setDaemon(true);
        dispenserThread.start();
        // The tests call givePresent through the shared instance, so the running dispenser must be
        // registered here.
        Dispenser.setInstance(d);
    }

    @After
    public void stop() throws Exception {
        // Interrupting and joining for at most 5 s stops the dispenser. Closing the server
        // afterwards makes accept throw, which ends serve. Every test must have called
        // startDispenser, or this line throws NullPointerException.
        dispenserThread.interrupt();
        dispenserThread.join(5000);
        server.close();
    }

    /** One command per connection; status gets the next prepared answer, 207 (ready) by default. */
    private void serve() {
        try {
            while (true) {
                try (Socket s = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    requests.add(line);
                    // poll returns null when nothing is queued, and the next line turns that null
                    // into 207.
                    String answer = "type=status".equals(line) ? statusAnswers.poll() : "207";
                    s.getOutputStream().write(((answer == null ? "207" : answer) + "\n").getBytes());
                }
            }
        } catch (IOException closed) {
            // server closed
        }
    }

    @Test
    public void givesEachPresentWithItsOwnRequest() throws Exception {
        startDispenser();
        // The default 207 answer to the first status request makes the dispenser report code 0.
        assertEquals(Integer.valueOf(0), statuses.poll(5, TimeUnit.SECONDS));
        assertEquals("type=status", requests.poll(5, TimeUnit.SECONDS));

        // Two presents must produce two separate requests, each with number=1, rather than one
        // request for 2.
        Dispenser.getInstance().givePresent(2);

        assertEquals("type=extradition number=1", requests.poll(5, TimeUnit.SECONDS));
        assertEquals("type=extradition number=1", requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void wrongAnswerReadsAsLostLinkAndJamIsReported() throws Exception {
        // Queued in order: the first status request gets a non-numeric answer and the second gets
        // 174.
        statusAnswers.addAll(Arrays.asList("ready", "174"));
        startDispenser();

        List<Integer> seen = new ArrayList<>();
        seen.add(statuses.poll(5, TimeUnit.SECONDS));
        seen.add(statuses.poll(5, TimeUnit.SECONDS));
        // The non-numeric answer is reported as code 1 and 174 as code 2, in that order.
        assertEquals(Arrays.asList(1, 2), seen);
    }
}
