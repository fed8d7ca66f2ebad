/*
 * Starts ProcessingServerStub on a free loopback port with data from a classpath properties file
 * and makes its client SSLContext the JVM default. Each test then builds its own ServerInterface
 * through ConnectorFactory. The tests send a payment and read it back by PIN, activate the change
 * voucher, and verify accounts. They also check that an unreachable port both throws
 * ConnectorException and notifies net observers, while ClientInterface still queues an offline
 * payment. The server, port, folder and saved SSLContext are static and shared by all tests;
 * stop() restores the saved context after the last one.
 */
package ru.torteza.srv.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.queue.Queue;
import stubs.srv.ProcessingServerStub;

/**
 * The server connector as the program builds it (ConnectorFactory -> WSConnector) against the
 * processing server stand-in on loopback.
 */
public class WSConnectorTest {

    private static ProcessingServerStub server;
    private static int port;
    private static File dir;
    private static SSLContext previous;

    @BeforeClass
    public static void start() throws Exception {
        // Each run gets a fresh temp folder as terminal.dir; the key files and the queue file are
        // written there too.
        dir = Files.createTempDirectory("wsconn").toFile();
        System.setProperty("terminal.dir", dir.getAbsolutePath());
        port = freePort();
        server = new ProcessingServerStub();
        server.setData(new File(WSConnectorTest.class.getResource("/stubs/srv/server-data.properties").toURI()));
        server.start(port);
        // The current default is saved before it is replaced, so stop() can put it back for later
        // tests in the same JVM.
        previous = SSLContext.getDefault();
        SSLContext.setDefault(server.clientContext());
    }

    @AfterClass
    public static void stop() {
        server.stop();
        SSLContext.setDefault(previous);
    }

    /**
     * Binding port 0 lets the OS choose a free port, which is then released. The same call gives
     * the unreachable test a port nothing listens on.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /**
     * Writes a new 1024-bit RSA terminal private key and an unrelated server public key, each
     * Base64 of its encoded form, into dir, replacing earlier files. The parameters pass their
     * paths. The AppStateWatcher reports a null terminal state.
     */
    private static ServerInterface connector(int serverPort) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair terminal = kpg.generateKeyPair();
        KeyPair srv = kpg.generateKeyPair();
        File priv = new File(dir, "terminal.key");
        File pub = new File(dir, "server.pub");
        write(priv, Base64.encodeBase64String(terminal.getPrivate().getEncoded()));
        write(pub, Base64.encodeBase64String(srv.getPublic().getEncoded()));
        Map<String, String> params = new HashMap<String, String>();
        params.put("point", "12");
        params.put("private-key", priv.getAbsolutePath());
        params.put("public-key", pub.getAbsolutePath());
        params.put("server", "127.0.0.1");
        params.put("port", String.valueOf(serverPort));
        params.put("scheme", "https");
        params.put("timeout", "5000");
        return ConnectorFactory.createConnector("ws", new ConnectorConfiguration("ws", params), new ProxyConfiguration(),
                new AppStateWatcher() {
                    public ru.torteza.app.state.TerminalState getTerminalState() {
                        return null;
                    }
                });
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * Builds an operation for service 77 whose check number is id + 1000, so 501 gives 1501. One
     * 100 cash unit is added with count 2, giving the 200 checked below, plus one form field id1.
     */
    private static Operation payment(int id) {
        Operation op = new Operation();
        op.setIdOperation(id);
        op.setCheckNumber(id + 1000);
        op.setDate(new Date());
        op.setService(new Service(77));
        Keeper k = new Keeper();
        k.addCash(new CashUnit(1, new Sum(100), 0), 2);
        op.setKeeper(k);
        op.getForm().put("id1", "9001234567");
        return op;
    }

    @Test
    public void paymentIsSentAndReadBack() throws Exception {
        ServerInterface si = connector(port);
        assertNotNull(si.ping());
        // Point options fetched from the server are stored in the shared ReferenceManager before
        // the payment is processed.
        ReferenceManager.getInstance().setPointOptions(si.getReferences().getPointOptions());

        Operation paid = payment(501);
        paid.setPinCode("4321");
        paid.setPinCodeNominal(new Sum(500));
        ProcessingResult pr = si.process(paid);
        assertEquals(ProcessingResultType.Ok, pr.getType());
        // The server kept the payment under its id, with the check number derived in payment().
        assertEquals(1501, server.getPayment(501).getCheckNumber());

        // A PIN other than the one sent with the payment gives null; the right PIN returns the
        // whole operation, with its form and the cash sum of 200 intact.
        assertNull("wrong PIN", si.checkCopy(501, "1111"));
        Operation copy = si.checkCopy(501, "4321");
        assertEquals(501, copy.getIdOperation());
        assertEquals(1501, copy.getCheckNumber());
        assertEquals("9001234567", copy.getForm().get("id1"));
        assertEquals(new Sum(200), copy.getKeeper().getSum());

        // the change voucher of the payment: its nominal and operation once, then refused
        ActivationResult ar = si.acivateCashBackCard("4321", new Sum(), new Sum(100000), 1);
        // The rest equals the PIN nominal of 500 set on the payment, and the operation id links
        // the voucher to payment 501; the repeat with the last argument 2 gets ErrSum.
        assertEquals(ActivationResultType.Ok, ar.getError());
        assertEquals(new Sum(500), ar.getRest());
        assertEquals(501, ar.getIdOperation());
        assertEquals(ActivationResultType.ErrSum, si.acivateCashBackCard("4321", new Sum(), new Sum(100000), 2).getError());
    }

    @Test
    public void verifyRefusesAnAccountTheServerDoesNotHold() throws Exception {
        ServerInterface si = connector(port);
        Service s = new Service(100);
        // Both calls use service 100 and differ only in the id1 value.
        assertEquals(VerifyResultType.Ok, si.verify(s, java.util.Collections.singletonMap("id1", "9161234567")).getResultType());
        assertEquals(VerifyResultType.NotFound, si.verify(s, java.util.Collections.singletonMap("id1", "9160000000")).getResultType());
    }

    @Test
    public void unreachableServerFailsAndOfflinePaymentIsQueued() throws Exception {
        // A fresh port with no listener makes every call fail at connect.
        ServerInterface si = connector(freePort());
        final AtomicBoolean netError = new AtomicBoolean();
        // The observer keeps the last flag reported, which must be true after the failed call.
        si.addNetObserver(new ru.torteza.system.util.network.NetObserver() {
            public void update(boolean error) {
                netError.set(error);
            }
        });
        try {
            si.process(payment(502));
            fail("no server, the call must fail");
        } catch (ConnectorException ex) {
            assertTrue(netError.get());
        }

        // The queue file sits in the run's folder. ClientInterface wraps the failing connector,
        // and for an offline payment it reports Ok and stores the operation, as index 0 shows;
        // close releases the file.
        Queue queue = new Queue(new File(dir, "queue.obj").getAbsolutePath(), null);
        ClientInterface client = new ClientInterface(si, queue, false);
        Operation offline = payment(503);
        offline.setOfflinePayment(true);
        assertEquals(ProcessingResultType.Ok, client.process(offline).getType());
        assertEquals(503, queue.getOperations()[0].getIdOperation());
        queue.close();
    }
}
