/*
 * Builds, once for the class, what a BaseApplicationContext needs. A stub processing server's SSL
 * context becomes the JVM default, and the test reads a POS printer over a socat pseudo-terminal
 * pair. A stub validator feeds a BaseCashManager, a swappable terminal state is set, and
 * references hold five services. Tests pick a service through toMainMenu on the event thread. They
 * then poll the server, the queue, the printer line and the module store for the result. Each test
 * starts from the main menu that the one before left.
 */
package ru.torteza.app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import javax.jws.WebService;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Holder;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.app.FrameStore;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.StateFacadeEngine;
import ru.torteza.app.state.TerminalState;
import ru.torteza.application.JammInformer;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.component.BaseFrame;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.hardware.device.hopper.sch2.Sch2Driver;
import ru.torteza.hardware.device.cashin.validator.stub.Driver2;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.PrinterQueueFactory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.Module;
import ru.torteza.operation.Operation;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.AppStateWatcher;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.connector.ws.BusinessService;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import ru.torteza.srv.connector.ws.stub.PackageHeader;
import ru.torteza.srv.queue.Queue;
import stubs.srv.ProcessingServerStub;

/**
 * A payment run through the module chain as BaseApplicationContext builds it: a menu choice, the
 * input module, the cash payment module taking notes from the stub validator (ValidatorStub2, a
 * 10.00 note about every 5 s), payout, processing on the processing server stand-in, the receipt
 * on a POS printer whose serial line the test reads, the ending; change that can not be paid out
 * as a PIN voucher, change paid by a hopper the test plays; a payment the server refuses online;
 * the service's fraud rule applied to refused notes; and the lock module while the terminal is in
 * error.
 */
public class PaymentChainTest {

    /** The server stand-in; refuses the payments of service REFUSED online. */
    @WebService(serviceName = "BusinessServiceService", portName = "BusinessServicePort", targetNamespace = BusinessService.NS,
            endpointInterface = "ru.torteza.srv.connector.ws.BusinessService")
    public static class Server extends ProcessingServerStub {
        /**
         * Written on the server's request thread and polled by
         * paymentRefusedOnlineGoesBackToInput, hence volatile.
         */
        volatile int refused;

        @Override
        public ProcessingResult operation(OperationStub op, Holder<PackageHeader> header) {
            // Payments of service REFUSED are answered here with an Error result and a text,
            // without calling the base stub; all other services go through super.
            if (op.getIdService() == REFUSED) {
                refused++;
                ProcessingResult r = new ProcessingResult(ProcessingResultType.Error);
                r.setErrorText("Account is blocked");
                return r;
            }
            return super.operation(op, header);
        }
    }

    /**
     * Service ids of the scenarios, also used as the menu item and commission ids by item().
     */
    static final int PAID = 501;
    static final int PIN_CHANGE = 502;
    static final int REFUSED = 503;
    static final int HOPPER_CHANGE = 504;
    static final int FRAUD = 505;

    private static File dir;
    private static Server server;
    private static SSLContext previousSsl;
    private static Process socat;
    private static SerialPort printerSide;
    private static SerialPort testSide;
    private static Thread validator;
    private static Thread printerThread;
    private static Queue queue;
    /**
     * One thread for the context's scheduled jobs; shut down in stop() so it does not outlive the
     * class.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static BaseApplicationContext context;
    private static BaseFrame frame;
    /**
     * Read by the StateFacade engine and the connector's AppStateWatcher. (0, 0) is the state the
     * tests run in, and terminalInErrorGetsTheLockModule swaps in (3, 0). Volatile so those
     * readers see the swap.
     */
    private static volatile TerminalState state = new TerminalState(0, 0);
    /**
     * Filled by item(), keyed by service id, for choose().
     */
    private static final Map<Integer, MenuItem> items = new HashMap<Integer, MenuItem>();

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("chain").toFile();
        // Every file-backed part below (sequence, queue, cash boxes, serial links, keys) lives in
        // this folder, and terminal.dir points there before any of them is made.
        System.setProperty("terminal.dir", dir.getAbsolutePath());

        server = new Server();
        int port = freePort();
        server.start(port);
        // setDefault changes the SSL context for the whole JVM, so the previous one is kept and
        // put back in stop().
        previousSsl = SSLContext.getDefault();
        SSLContext.setDefault(server.clientContext());
        SequenceManager.getInstance().createManager(dir + "/sequence");
        queue = new Queue(new File(dir, "queue.obj").getAbsolutePath(), null);
        ClientInterface ci = new ClientInterface(connector(port), queue, false);

        // socat links two pseudo terminals as dir/a and dir/b: the printer writes to a and the
        // test reads b. The loop waits at most 50 × 100 ms = 5 s for both links to appear.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b")
                .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        printerSide = new SerialPort(dir + "/a");
        testSide = new SerialPort(dir + "/b");
        testSide.open();
        testSide.setTimeout(300);
        PrinterQueue printerQueue = PrinterQueueFactory.createPrinterQueue(PrinterFactory.createPosPrinterInstance(
                DeviceType.GenericPosPrinter, printerSide, new PosPrinterOptions(2, 60, 1, 0, null, null)), null);
        printerThread = new Thread(printerQueue, "PrinterQueueThread");
        printerThread.start();

        // The engine returns the field state, so a test changes the terminal's state just by
        // assigning that field.
        StateFacade.setEngine(new StateFacadeEngine() {
            public TerminalState getState() {
                return state;
            }
        });
        // Loads the tests' menu and fraud rule into a fresh ReferenceManager before the cash
        // manager and context are built.
        references();

        // The stub validator is registered with the default cash manager and runs on its own
        // thread, which stop() interrupts.
        CashManager.setDefaultInstance(new BaseCashManager(new CashBox(dir + "/cash.obj", DeviceClass.CashAcceptor),
                new CashBox(dir + "/coin.obj", DeviceClass.CoinAcceptor), null));
        Driver2 driver = new Driver2();
        CashManager.getDefaultInstance().addCashDevice(driver);
        validator = new Thread(driver, "ValidatorStub2");
        validator.start();

        // Swallows every error, problem and restart request the chain reports.
        ProblemNotifier.setDefaultNotifier(new ProblemNotifier() {
            public void onError(Exception ex) {
            }

            public void onProblem(String message) {
            }

            public void onProblemOnce(String message) {
            }

            public void onRequestRestart(String cause) {
            }
        });

        // the program's messages (Main)
        i18n.B.message = new File("home/resources/i18n/");
        // no external keyboard, as the program sets it up without one
        ru.torteza.hdw.dev.keyboard.ExtKeyboard.setInstance(new ru.torteza.hdw.dev.keyboard.VoidExtKeyboard());
        // the skin the program loads at start (Main)
        Class.forName("ru.torteza.skin.SkinLoader");
        final JammInformer jamm = new JammInformer(ci);
        final ClientInterface client = ci;
        final PrinterQueue pq = printerQueue;
        // Frame and context are built on the AWT event thread; invokeAndWait makes start() go on
        // only once both exist.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame = new BaseFrame();
                FrameStore.setFrame(frame);
                context = new BaseApplicationContext(pq, client, null, jamm, null, scheduler);
                frame.setVisible(true);
            }
        });
        // InputModuleFactory gets the context only after it has been built.
        InputModuleFactory.init(context);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops scheduled jobs, disposes the frame on the event thread and interrupts the device
        // threads. Then it stops the server, restores the JVM's SSL default, closes both serial
        // ends and ends socat.
        scheduler.shutdownNow();
        onEdt(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
        validator.interrupt();
        printerThread.interrupt();
        server.stop();
        SSLContext.setDefault(previousSsl);
        printerSide.close();
        testSide.close();
        socat.destroy();
    }

    @Before
    public void toMenu() throws Exception {
        // a payment of the test before ends in the main menu
        Module m = context.getModuleStore().getModule();
        // If a module other than type 0 is active, this waits up to 60 s for type 1, the main menu
        // in these tests.
        if (m != null && m.getType() != 0) {
            waitForModuleType(1, 60000);
        }
        // Resets the state and drops the session's keeper so money of a previous session is not
        // carried over, then discards printer output left by the previous test.
        state = new TerminalState(0, 0);
        Session.getInstance().setCurrentKeeper(null);
        onEdt(new Runnable() {
            public void run() {
                context.toMainMenu();
            }
        });
        drainPrinter();
    }

    @Test
    public void cashPaymentReachesTheServerAndThePrinter() throws Exception {
        choose(PAID);
        // Scans the server for a payment of PAID without a PIN for up to 60 s while the stub
        // validator supplies a note.
        OperationStub op = waitForPayment(PAID, false);
        // one 10.00 note, 10 % commission
        assertEquals(new Sum(10.0), op.getSumResult().getCash());
        // 10 % of 10.00 gives 1.00 commission, leaving 9.00 for the service.
        assertEquals(new Sum(9.0), op.getSumResult().getOut());
        assertEquals(new Sum(1.0), op.getSumResult().getCommission());
        // Waits until all three texts are on the printer line; the assertions repeat two of them
        // so a failure shows the receipt's text.
        String receipt = readPrinter("Услуга: Связь", "Внесено: 10.00", "Комиссия: 1.00");
        assertTrue(receipt, receipt.contains("Внесено: 10.00"));
        assertTrue(receipt, receipt.contains("Комиссия: 1.00"));
        assertEquals(1, waitForModuleType(1, 60000));
    }

    @Test
    public void changeThatCanNotBePaidOutIsAPinVoucher() throws Exception {
        choose(PIN_CHANGE);
        // the payment (the service takes 5.00 of the 10.00 note) goes online first; the change is
        // paid after it, as a PIN voucher: no hopper, no dispenser
        OperationStub op = waitForPayment(PIN_CHANGE, false);
        // PIN_CHANGE's maximum is 5.00 (see references()), so a 10.00 note leaves 5.00 change.
        assertEquals(new Sum(5.0), op.getSumResult().getOut());
        assertEquals(new Sum(5.0), op.getSumResult().getChange());
        // the change operation (nothing to the service) goes through the terminal's queue
        Operation payout = waitForQueued(o -> o.getService().getId() == PIN_CHANGE && o.getPinCode() != null, 30000);
        assertNotNull("no PIN voucher operation", payout);
        assertEquals(new Sum(5.0), payout.getPinCodeNominal());
        assertTrue(payout.getPinCode().length() > 0);
        // The receipt's PIN is compared with the one in the queued change operation.
        String receipt = readPrinter("Услуга: Интернет", "Сдача: 5.00", "Сумма PIN-кода: 5.00");
        assertTrue(receipt, receipt.contains("Сдача: 5.00"));
        assertTrue(receipt, receipt.contains("PIN-код сдачи: " + payout.getPinCode()));
        assertTrue(receipt, receipt.contains("Сумма PIN-кода: 5.00"));
        assertEquals(1, waitForModuleType(1, 60000));
    }

    /**
     * The same chain built again with a hopper on a serial line (ccTalk, an SCH2 hopper with 5.00
     * coins) that the test plays: the change of an offline payment is paid in coins at once.
     */
    @Test
    public void changeIsPaidOutByTheHopper() throws Exception {
        // A second socat pair: the driver opens dir/c, and playHopper reads and answers on dir/d.
        Process cable = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/c", "pty,raw,echo=0,link=" + dir + "/d")
                .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(new File(dir, "c").exists() && new File(dir, "d").exists()); i++) {
            Thread.sleep(100);
        }
        final SerialPort device = new SerialPort(dir + "/d");
        device.open();
        device.setTimeout(200);
        // An array so the hopper thread can report the coins paid back to this test.
        final int[] dispensed = new int[1];
        Thread played = new Thread(new Runnable() {
            public void run() {
                playHopper(device, dispensed);
            }
        }, "played hopper");
        played.start();
        // The listeners ignore device info and state. The driver runs on its own thread and
        // becomes the default hopper before the context is rebuilt below.
        Sch2Driver driver = new Sch2Driver(new SerialPort(dir + "/c"), new CashBox(dir + "/hopper.obj", DeviceClass.CoinAcceptor),
                null, new DeviceInfoListener() {
                    public void onDeviceInfo(DeviceInfo info) {
                    }
                }, new HopperStateListener() {
                    public void onState(int s) {
                    }
                });
        Thread hopperThread = new Thread(driver, "HopperThread");
        hopperThread.start();
        Hopper.setDefaultHopper(driver);
        // The class-wide context is replaced by one built while the hopper is set, and restored in
        // finally so later tests get the original context.
        final BaseApplicationContext previous = context;
        try {
            onEdt(new Runnable() {
                public void run() {
                    context = new BaseApplicationContext(previous.getPrinterQueue(), previous.getServerConnector(), null,
                            new JammInformer(previous.getServerConnector()), null, scheduler);
                    context.toMainMenu();
                }
            });
            choose(HOPPER_CHANGE);
            // HOPPER_CHANGE is processed offline, so its payment is looked for in the queue rather
            // than on the server. Its 5.00 change (10.00 note, 5.00 maximum) is paid as one coin,
            // with no PIN.
            Operation op = waitForQueued(o -> o.getService().getId() == HOPPER_CHANGE, 60000);
            assertNotNull("no payment in the queue", op);
            assertEquals(1, dispensed[0]);
            assertEquals(new Sum(5.0), op.getSumResult().getOut());
            assertEquals(new Sum(5.0), op.getChange().getCashSum());
            assertEquals(null, op.getPinCode());
            assertEquals(1, waitForModuleType(1, 60000));
        } finally {
            // Clears the default hopper and restores the context first, then interrupts both
            // threads, waiting at most 5 s for each, and closes the port and socat.
            Hopper.setDefaultHopper(null);
            context = previous;
            hopperThread.interrupt();
            played.interrupt();
            hopperThread.join(5000);
            played.join(5000);
            device.close();
            cable.destroy();
        }
    }

    /**
     * A ccTalk hopper at address 3 holding 5.00 coins ("RU500A" of the SR5 V1 coin table): it
     * pays every coin asked for.
     */
    private static void playHopper(SerialPort port, int[] dispensed) {
        // These persist across requests: the answer to 0xA6 reports how many pay requests came and
        // the count of the last one.
        int events = 0;
        int paid = 0;
        // An IOException on the header read is retried; one while reading the rest of the frame or
        // writing the reply ends the thread.
        while (!Thread.currentThread().isInterrupted()) {
            byte[] head;
            try {
                // A ccTalk frame starts with destination, data length, source and header; data and
                // one checksum byte follow, hence head[1] + 1.
                head = port.read(4);
            } catch (IOException ex) {
                continue;
            }
            try {
                byte[] data = port.read((head[1] & 0xFF) + 1);
                byte[] answer = new byte[0];
                // Each header value gets a fixed answer; any other header gets an empty reply.
                switch (head[3] & 0xFF) {
                    case 0xF6:
                        answer = "Test".getBytes();
                        break;
                    case 0xF4:
                        answer = "SR5".getBytes();
                        break;
                    case 0xF1:
                        answer = "V1".getBytes();
                        break;
                    case 0xF2:
                        answer = new byte[] {1, 2, 3};
                        break;
                    case 0xAB:
                        answer = "RU500A".getBytes();
                        break;
                    case 0xA3:
                        answer = new byte[] {0, 0};
                        break;
                    case 0xA0:
                        answer = new byte[8];
                        break;
                    case 0xA7:
                        // The coin count comes from the request data; it is added to dispensed[0]
                        // and counted as one event.
                        paid = data[8] & 0xFF;
                        dispensed[0] += paid;
                        events++;
                        answer = new byte[] {0};
                        break;
                    case 0xA6:
                        answer = new byte[] {(byte) events, 0, (byte) paid, 0};
                        break;
                    case 0xAC:
                        answer = new byte[] {0};
                        break;
                    default:
                        break;
                }
                // The reply goes to address 1 from address 3, with header byte 0 and the answer,
                // and ends in a checksum that makes all bytes sum to 0 modulo 256. An empty
                // answer, for example, gives 1, 0, 3, 0 and then -4, that is 252.
                byte[] reply = new byte[5 + answer.length];
                reply[0] = 1;
                reply[1] = (byte) answer.length;
                reply[2] = 3;
                System.arraycopy(answer, 0, reply, 4, answer.length);
                byte sum = 0;
                for (int i = 0; i < reply.length - 1; i++) {
                    sum += reply[i];
                }
                reply[reply.length - 1] = (byte) -sum;
                port.write(reply);
            } catch (IOException ex) {
                return;
            }
        }
    }

    @Test
    public void paymentRefusedOnlineGoesBackToInput() throws Exception {
        // The count is taken before choosing, so a rise proves this payment reached the server.
        int before = server.refused;
        choose(REFUSED);
        long end = System.currentTimeMillis() + 40000;
        // Polls every 200 ms for at most 40 s.
        while (server.refused == before && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue("the server got the payment", server.refused > before);
        // the dialog "return to input or take the money back" defaults to Cancel after 20 s; the
        // user answers Ok
        Thread.sleep(1000);
        // pressDialog takes the dialog's case set (17 as given here) and clicks the button that DC
        // labels for Ok.
        pressDialog(17, UserCase.Ok);
        // Ok returns to input, type 2 here, within 10 s.
        assertEquals(2, waitForModuleType(2, 10000));
        // the money stays with the user's session for the next try
        assertEquals(new Sum(10.0), Session.getInstance().getCurrentKeeper().getSum());
    }

    /**
     * The fraud rule of the references (2 refused notes of 100.00 or more) reaches the cash payment:
     * a refused 50.00 note does not count, the second refused 100.00 note marks the payment as
     * fraud, which is processed with the money taken and the fraud flag (0x40).
     */
    @Test
    public void fraudRuleCountsRefusedNotesFromTheMinimumNote() throws Exception {
        choose(FRAUD);
        // FRAUD does not finish on its own (autoFinishPayment false), so the cash module, type 3,
        // stays active while notes are offered.
        assertEquals(3, waitForModuleType(3, 10000));
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the stub validator's first note, so the payment holds money before
        // any note is refused.
        while (CashManager.getDefaultInstance().current().getSum().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // the acceptors take up to 20.00: bigger notes are refused
        BaseCashManager cm = (BaseCashManager) CashManager.getDefaultInstance();
        // FRAUD's maxInputSum is 20.00, so both notes are refused. The rule counts refused notes
        // from 100.00 up, so the 50.00 does not count and this 100.00 is the first.
        assertTrue(!cm.cashPermit(new CashUnit(0, new Sum(50.0), 3)));
        assertTrue(!cm.cashPermit(new CashUnit(0, new Sum(100.0), 3)));
        // After one counted refusal the cash module must still be active; the second refused
        // 100.00 reaches the rule's count of 2.
        Thread.sleep(1000);
        assertEquals(3, context.getModuleStore().getModule().getType());
        assertTrue(!cm.cashPermit(new CashUnit(0, new Sum(100.0), 3)));
        Operation op = waitForQueued(o -> o.getService().getId() == FRAUD, 30000);
        assertNotNull("no fraud payment in the queue", op);
        assertEquals(Operation.FLAG_FRAUD_BLOCKING, op.getFlags() & Operation.FLAG_FRAUD_BLOCKING);
        // The money taken before the refusals stays in the fraud payment.
        assertTrue(!op.getSumResult().getCash().isEmpty());
        assertEquals(1, waitForModuleType(1, 60000));
    }

    @Test
    public void terminalInErrorGetsTheLockModule() throws Exception {
        // With (3, 0), toMainMenu opens the lock module, type 0. Setting (0, 0) back lets the
        // chain reach the main menu within 10 s with no further call.
        state = new TerminalState(3, 0);
        onEdt(new Runnable() {
            public void run() {
                context.toMainMenu();
            }
        });
        assertEquals(0, context.getModuleStore().getModule().getType());
        state = new TerminalState(0, 0);
        assertEquals(1, waitForModuleType(1, 10000));
    }

    // --- helpers

    private static void choose(final int serviceId) throws Exception {
        // Opens, on the event thread, the menu item that references() built for that service id.
        onEdt(new Runnable() {
            public void run() {
                context.toMainMenu(null, items.get(serviceId));
            }
        });
    }

    private static OperationStub waitForPayment(int serviceId, boolean withPin) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Polls payment ids 0 to 31999 every 200 ms; withPin selects payments with or without
            // a PIN code, and after 60 s an AssertionError is thrown.
            for (int id = 0; id < 32000; id++) {
                OperationStub op = server.getPayment(id);
                if (op != null && op.getIdService() == serviceId && (op.getPinCode() != null) == withPin) {
                    return op;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no payment of service " + serviceId + " on the server");
    }

    /**
     * The last operation in the terminal's queue that matches, waiting up to ms for one; null if none came
     */
    private static Operation waitForQueued(Predicate<Operation> match, long ms) throws Exception {
        // The scan goes on after a match, so of several matches the one latest in the queue's
        // array is returned.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Operation found = null;
            Operation[] queued = queue.getOperations();
            for (int i = 0; queued != null && i < queued.length; i++) {
                if (match.test(queued[i])) {
                    found = queued[i];
                }
            }
            if (found != null) {
                return found;
            }
            Thread.sleep(200);
        }
        return null;
    }

    /**
     * Returns the type reached or, on timeout, the type last seen, or -1 with no module; callers
     * assert on it, so a timeout shows which module was active.
     */
    private static int waitForModuleType(int type, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Module m = context.getModuleStore().getModule();
        while ((m == null || m.getType() != type) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            m = context.getModuleStore().getModule();
        }
        return m == null ? -1 : m.getType();
    }

    /**
     * Presses the button of the open dialog (its buttons are set dialogCases) that reports the
     * user case.
     */
    private static void pressDialog(int dialogCases, UserCase userCase) throws Exception {
        // DC.cases gives the displayed text of each case in the default locale; the last case
        // matching userCase supplies the caption.
        String text = null;
        for (DisplayedUserCase duc : DC.cases(dialogCases, Locale.getDefault())) {
            if (duc.getUserCase() == userCase) {
                text = duc.getText();
            }
        }
        final String caption = text;
        final AbstractButton[] found = new AbstractButton[1];
        long end = System.currentTimeMillis() + 10000;
        // Searches every showing window on the event thread every 200 ms for at most 10 s, then
        // clicks the button there as well.
        while (found[0] == null && System.currentTimeMillis() < end) {
            onEdt(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && found[0] == null) {
                            found[0] = find(w, caption);
                        }
                    }
                }
            });
            Thread.sleep(200);
        }
        assertNotNull("no dialog button '" + caption + "'", found[0]);
        onEdt(new Runnable() {
            public void run() {
                found[0].doClick();
            }
        });
    }

    /**
     * Depth first over the component tree: the first showing button with the caption, in component
     * order, is returned.
     */
    private static AbstractButton find(Container c, String caption) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && child.isShowing() && caption.equals(captionOf((AbstractButton) child))) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = find((Container) child, caption);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * A button may carry its text in a child JLabel instead of its own text; null if it has
     * neither.
     */
    private static String captionOf(AbstractButton b) {
        if (b.getText() != null && !b.getText().isEmpty()) {
            return b.getText();
        }
        for (Component child : b.getComponents()) {
            if (child instanceof JLabel) {
                return ((JLabel) child).getText();
            }
        }
        return null;
    }

    /**
     * What the printer got until every expected text is there (at most 20 s).
     */
    private static String readPrinter(String... expected) throws Exception {
        // Keeps reading while data comes and checks the collected text only when a read returns
        // nothing. It stops at such a pause once every text is there, or after 20 s. The bytes are
        // decoded with the 866 charset.
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            byte[] part = testSide.tryRead();
            if (part != null && part.length > 0) {
                got.write(part);
            } else if (containsAll(new String(got.toByteArray(), "866"), expected)) {
                break;
            } else {
                Thread.sleep(100);
            }
        }
        return new String(got.toByteArray(), "866");
    }

    private static boolean containsAll(String text, String... expected) {
        for (String e : expected) {
            if (!text.contains(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads until a read returns nothing, discarding whatever the printer sent before.
     */
    private static void drainPrinter() throws Exception {
        while (true) {
            byte[] part = testSide.tryRead();
            if (part == null || part.length == 0) {
                return;
            }
        }
    }

    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait blocks until the Runnable has run on the event thread and wraps an
        // exception it throws in InvocationTargetException.
        EventQueue.invokeAndWait(r);
    }

    /**
     * Binds port 0 so the system picks a free port, then closes it and returns the number.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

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
                    public TerminalState getTerminalState() {
                        return state;
                    }
                });
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * One menu group with the services of the tests: cash only, the acceptors take up to 1000.00,
     * the receipt printed without asking, online processing.
     */
    private static void references() throws Exception {
        // Clears the singleton so the references below replace whatever an earlier test class set.
        Field f = ReferenceManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ReferenceManager rm = ReferenceManager.getInstance();
        rm.setDealer(new Dealer("Агент", "7700000000", "Москва", "8-800", "9-18"));
        rm.setPoint(new Point(42, "Точка", "Тверская, 1"));
        rm.setPaymentSystem(new PaymentSystem("Система", "www"));
        rm.setPointOptions(new PointOptions());
        // Only PAID has a commission, 10 %. PIN_CHANGE and HOPPER_CHANGE take at most 5.00 with
        // change type 4, so a 10.00 note leaves 5.00 change.
        MenuItem paid = item(PAID, "Связь", new Sum(1.0), new Sum(1000.0), 0, 10.0);
        MenuItem pin = item(PIN_CHANGE, "Интернет", new Sum(1.0), new Sum(5.0), 4, 0.0);
        MenuItem refused = item(REFUSED, "Кредит", new Sum(1.0), new Sum(1000.0), 0, 0.0);
        MenuItem hopper = item(HOPPER_CHANGE, "Парковка", new Sum(1.0), new Sum(5.0), 4, 0.0);
        set(hopper.getService(), "processingType", ProcessingType.Offline);
        // FRAUD's input is then capped at 20.00, and it does not finish on its own.
        MenuItem fraud = item(FRAUD, "Лотерея", new Sum(1.0), new Sum(1000.0), 0, 0.0);
        set(fraud.getService(), "maxInputSum", new Sum(20.0));
        set(fraud.getService(), "autoFinishPayment", false);
        // FRAUD's rule: 2 refused notes, counted from nominal 100.
        rm.setFraudControlRules(new FraudControlRule[] {new FraudControlRule(FRAUD, 2, 100, 0, false, 0)});
        ServiceType group = new ServiceType("Все");
        group.setLabel(1);
        group.setMenuItems(new MenuItem[] {paid, pin, refused, hopper, fraud});
        Menu menu = new Menu();
        menu.setTypes(new ServiceType[] {group});
        rm.setMenu(menu);
    }

    /**
     * Builds an online service with the given limits and change type, a Direct commission with the
     * service's id and percent, and a menu item with the same id. The item is recorded in items.
     */
    private static MenuItem item(int id, String name, Sum min, Sum max, int changeType, double percent) throws Exception {
        Service s = new Service(id);
        s.setName(name);
        s.setPrintName(name);
        set(s, "providerType", ProviderType.EmptyInputModule);
        set(s, "paymentSchemaFlags", 1);
        set(s, "minSum", min);
        set(s, "maxSum", max);
        set(s, "maxInputSum", new Sum(1000.0));
        set(s, "changeType", changeType);
        set(s, "processingType", ProcessingType.Online);
        set(s, "printCheckDialog", Boolean.FALSE);
        set(s, "paperRequire", Short.valueOf((short) 0));
        set(s, "autoFinishPayment", true);
        // The same commission is set on both the service and the menu item.
        Commission c = new Commission(id, "dealer", CommissionType.Direct, percent);
        set(s, "commission", c);
        MenuItem mi = new MenuItem();
        mi.setIdMenuItem(id);
        mi.setService(s);
        mi.setCommission(c);
        items.put(id, mi);
        return mi;
    }
}
