/*
 * Starts the kiosk application once for the whole class against an in-process processing server on
 * a free local port, then drives it through a websocket client as the page would: each test sends
 * named calls and awaits named replies. Startup copies the home directory into a temporary one,
 * writes a terminal.properties that points the ws connector at that server with freshly generated
 * RSA keys, sets system properties, starts the application and polls until references arrive. The
 * tests share the static server and the application's singletons (Session, ReferenceManager,
 * CashDeviceManager), which is how they read the last payment and fire device events directly.
 * Delivery to the server is checked by polling it.
 */
package ru.torteza.app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import i18n.B;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.app.session.Session;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import stubs.html.KioskClient;
import stubs.srv.ProcessingServerStub;

/**
 * The HTML kiosk as HtmlMain starts it (HtmlTerminalApplication with its websocket context), driven
 * through the websocket as the browser page does; the processing server is its stand-in serving
 * the references of stubs/html/references.xml, cash comes from the stub validator.
 */
public class HtmlKioskTest {

    /**
     * Shared by all tests; it keeps what the kiosk sent, looked up by operation id or counted by
     * report name.
     */
    private static ProcessingServerStub server;
    /**
     * A new client for each test, opened in connect and closed in disconnect.
     */
    private KioskClient browser;

    @BeforeClass
    public static void startKiosk() throws Exception {
        // The copied home is written to, so the working tree's home directory stays untouched.
        File dir = Files.createTempDirectory("htmlkiosk").toFile();
        File home = new File(dir, "home");
        FileUtils.copyDirectory(new File("home"), home);
        // The same port goes both to the server and to connector.port, so the kiosk connects to
        // this server.
        int port = freePort();
        server = new ProcessingServerStub();
        server.start(port);
        server.setReferences(new File(HtmlKioskTest.class.getResource("/stubs/html/references.xml").toURI()));
        // The connector is configured for https, so the JVM-wide default SSL context is replaced
        // with the server's client context before the application starts.
        SSLContext.setDefault(server.clientContext());

        // New 1024-bit RSA pairs on each run; the terminal's private key and the server's public
        // key are stored as Base64 of their encoded forms, and their paths are passed as
        // connector.private-key and connector.public-key.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair terminal = kpg.generateKeyPair();
        KeyPair srv = kpg.generateKeyPair();
        File priv = new File(dir, "terminal.key");
        File pub = new File(dir, "server.pub");
        write(priv, Base64.encodeBase64String(terminal.getPrivate().getEncoded()));
        write(pub, Base64.encodeBase64String(srv.getPublic().getEncoded()));
        // Written after the copy, so it replaces the terminal.properties taken from home.
        write(new File(home, "resources/terminal.properties"),
                "connector.type=ws\nconnector.point=12\nconnector.scheme=https\nconnector.server=127.0.0.1\n"
                + "connector.port=" + port + "\nconnector.timeout=10000\n"
                + "connector.private-key=" + priv.getAbsolutePath() + "\nconnector.public-key=" + pub.getAbsolutePath() + "\n"
                + "locale=ru_RU\ndevice.CashAcceptor.type=ValidatorStub2\ndevice.CoinAcceptor.type=ValidatorStubManual\n"
                + "printer.class=\n");

        // Set before start so the application reads them at startup.
        System.setProperty("app.home", home.getAbsolutePath());
        System.setProperty("terminal.dir", home.getAbsolutePath());
        System.setProperty("currency", "RUB");
        System.setProperty("no-update", "true");
        B.message = new File(home, "resources/i18n/");
        // References arrive asynchronously; the loop polls every 200 ms for up to 60 s until both
        // the menu and the server users are set, but the assertion checks only the menu.
        new HtmlTerminalApplication().start();
        // справочники приходят с сервера через очередь
        long until = System.currentTimeMillis() + 60000;
        // the service-menu users come after the menu
        while ((ReferenceManager.getInstance().getMenu() == null || ReferenceManager.getInstance().getServerUsers() == null)
                && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertNotNull("references not loaded", ReferenceManager.getInstance().getMenu());
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is released again for the server to bind.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /**
     * Overwrites the file with the platform default charset.
     */
    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Before
    public void connect() throws Exception {
        // The kiosk listens on the fixed port 8000, unlike the server; each test waits for the
        // state reply to load before it starts.
        browser = new KioskClient(new URI("ws://127.0.0.1:8000"));
        assertTrue(browser.connectBlocking(10, TimeUnit.SECONDS));
        browser.call("load", new JSONObject());
        browser.await("state", 10);
    }

    @After
    public void disconnect() throws Exception {
        browser.closeBlocking();
    }

    /**
     * Opens a session for service 100; a result of 0 is expected.
     */
    private void begin() throws Exception {
        browser.call("begin", new JSONObject().put("language", "ru").put("idService", 100));
        assertEquals(0, browser.await("begin", 10).getInt("result"));
    }

    @Test
    public void paymentFromLoadToFinishReachesServer() throws Exception {
        begin();
        JSONArray data = new JSONArray().put(new JSONObject().put("key", "id1").put("value", "9001234567"));
        browser.call("payment", new JSONObject().put("idService", 100).put("distributionType", "single")
                .put("payments", new JSONArray().put(new JSONObject().put("data", data))));
        assertEquals(0, browser.await("payment", 10).getInt("result"));
        JSONObject sum;
        // Keeps consuming changesum replies as cash is counted, stopping at the first with canPay;
        // its out value is later compared with the operation's result sum.
        do {
            sum = browser.await("changesum", 30);
        } while (!sum.getBoolean("canPay"));
        browser.call("finish", new JSONObject().put("saveChange", false));
        assertEquals(0, browser.await("process", 60).getInt("result"));

        // Read straight from the application's session, which works because the kiosk runs in this
        // JVM.
        Operation op = Session.getInstance().getLastPayment();
        sentPayment(op);
        assertEquals(100, op.getService().getId());
        assertEquals(sum.getInt("out"), op.getSumResult().getOut().getBasicSum());
    }

    /**
     * A payment cancelled with money in goes to the server with a PIN voucher of the whole sum;
     * the voucher activated in the next payment is counted at once (changesum before the answer).
     */
    @Test
    public void cancelledPaymentsVoucherIsActivatedInTheNext() throws Exception {
        begin();
        JSONArray data = new JSONArray().put(new JSONObject().put("key", "id1").put("value", "9001234567"));
        JSONObject payment = new JSONObject().put("idService", 100).put("distributionType", "single")
                .put("payments", new JSONArray().put(new JSONObject().put("data", data)));
        browser.call("payment", payment);
        assertEquals(0, browser.await("payment", 10).getInt("result"));
        // The empty loop skips changesum replies until the first one with a non-zero sum, so the
        // cancel happens with money inside.
        while (browser.await("changesum", 30).getInt("sum") == 0) {
            // до первой купюры
        }
        // After the cancel, the server's record must carry a PIN nominal equal to the keeper's
        // whole sum.
        browser.call("cancel", new JSONObject().put("code", 1));
        browser.await("cancel", 60);
        OperationStub sent = sentPayment(Session.getInstance().getLastPayment());
        assertEquals(Session.getInstance().getLastPayment().getKeeper().getSum().getBasicSum(),
                sent.getPinCodeNominal().getBasicSum());

        begin();
        browser.call("payment", payment);
        assertEquals(0, browser.await("payment", 10).getInt("result"));
        // The changesum after activation must equal the first cash sum plus the voucher nominal,
        // for example 10000 + 5000 = 15000, and it is awaited before the cbcActivate reply.
        int cash = browser.await("changesum", 30).getInt("sum");
        // купюры идут раз в 5 с: следующая сумма - с картой сдачи
        browser.call("cbcactivate", new JSONObject().put("pincode", sent.getPinCode()));
        assertEquals(cash + sent.getPinCodeNominal().getBasicSum(), browser.await("changesum", 3).getInt("sum"));
        assertEquals(0, browser.await("cbcActivate", 10).getInt("result"));
        browser.call("finish", new JSONObject().put("saveChange", false));
        assertEquals(0, browser.await("process", 60).getInt("result"));
    }

    /**
     * Polls the server every 500 ms for up to 60 s; it fails the test if the operation never
     * arrives.
     */
    private static OperationStub sentPayment(Operation op) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (server.getPayment(op.getIdOperation()) == null && System.currentTimeMillis() < until) {
            Thread.sleep(500);
        }
        assertNotNull("payment not at the server", server.getPayment(op.getIdOperation()));
        return server.getPayment(op.getIdOperation());
    }

    @Test
    public void commissionCalcAnswersTheCashAsked() throws Exception {
        // With inverse false the test expects cash and out to equal the asked 15000 and no
        // commission.
        browser.call("commissioncalc", new JSONObject().put("idService", 100).put("sum", 15000).put("inverse", false));
        JSONObject calc = browser.await("commissioncalc", 10);
        assertEquals(15000, calc.getInt("cash"));
        assertEquals(15000, calc.getInt("out"));
        assertEquals(0, calc.getInt("commission"));
    }

    @Test
    public void sessionTimesOutToCancel() throws Exception {
        // The 120 s wait outlasts the 90 s idle timeout; the error is followed by a cancel reply
        // with code 0 and result 0.
        begin();
        // 90 s без вызовов: контроллер сессий отменяет платеж
        assertEquals(13107, browser.await("error", 120).getInt("code"));
        JSONObject cancel = browser.await("cancel", 10);
        assertEquals(0, cancel.getInt("code"));
        assertEquals(0, cancel.getInt("result"));
        // сессия закрыта: можно начать новую
        begin();
        // Closes the new session, so no session stays open for the next test.
        browser.call("cancel", new JSONObject().put("code", 0));
        assertEquals(0, browser.await("cancel", 10).getInt("result"));
    }

    @Test
    public void serviceMenuLoginThenXReport() throws Exception {
        // The wrong password must be refused with an error code; the same login with the other
        // password is accepted, and the xreport call carries the credentials again.
        browser.call("servicemenu", new JSONObject().put("login", "master").put("password", "00000000000000000000000000000000")
                .put("button", "validuser"));
        JSONObject refused = browser.await("error", 10);
        assertEquals(30583, refused.getInt("code"));

        browser.call("servicemenu", new JSONObject().put("login", "master").put("password", "e14fcd72fc01736928c70c08a0328de5")
                .put("button", "validuser"));
        assertEquals(0, browser.await("validuser", 10).getInt("result"));

        // принтер-заглушка не фискальный: отчет доходит до очереди печати, и она отвечает отказом
        browser.call("servicemenu", new JSONObject().put("login", "master").put("password", "e14fcd72fc01736928c70c08a0328de5")
                .put("button", "xreport"));
        JSONObject report = browser.await("error", 30);
        assertEquals(30583, report.getInt("code"));
        assertEquals("Not supported", report.getString("message"));
    }

    @Test
    public void collectionAfterStackerRemoval() throws Exception {
        // Counted first because other tests may already have sent reports, and JUnit fixes no test
        // order.
        int before = server.getReportCount("moneyCollectionNg");
        // Fires the stacker-removal event on the coin validator's driver directly; the kiosk must
        // ask for both a password and the cash step.
        CashDeviceManager.getInstance().getDefaultCoinValidator().getDriverControl().onStackOut();
        JSONObject stackOut = browser.await("stackout", 10);
        assertEquals(1, stackOut.getInt("password"));
        assertEquals(1, stackOut.getInt("cash"));

        // A wrong collector password yields an error code, and the right one yields result 0.
        browser.call("collectorpassword", new JSONObject().put("password", "0000"));
        assertEquals(43690, browser.await("error", 10).getInt("code"));
        browser.call("collectorpassword", new JSONObject().put("password", "6704dad29265f39ed7b9eba44d83ca3e"));
        assertEquals(0, browser.await("collectorpassword", 10).getInt("result"));

        browser.call("stackoutcompletion", new JSONObject().put("step", 0));
        assertEquals(0, browser.await("stackoutcompletion", 30).getInt("result"));
        long until = System.currentTimeMillis() + 60000;
        // Completion is confirmed once the server's moneyCollectionNg count grows, polled every
        // 500 ms for up to 60 s.
        while (server.getReportCount("moneyCollectionNg") == before && System.currentTimeMillis() < until) {
            Thread.sleep(500);
        }
        assertTrue("collection not at the server", server.getReportCount("moneyCollectionNg") > before);
    }
}
