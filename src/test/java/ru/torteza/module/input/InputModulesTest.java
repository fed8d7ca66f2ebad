/*
 * Starts, once for the class, a full terminal runtime on a temporary directory: a
 * ProcessingServerStub reached over TLS, coffee and snack machine stubs each on its own thread, a
 * stub validator feeding a BaseCashManager, a menu with one service per input module, and a
 * BaseApplicationContext on a visible frame whose printer queue records what it is given. Each
 * test opens a menu item through choose, feeds screens through the listener found by reflection on
 * the last shown screen, and then polls shared state: server payments, recorded dialogs, printed
 * objects or the current module type. Before each test the context is sent back to the main menu
 * and the dialog and print lists are cleared. The class-wide lastSeen counter keeps a later wait
 * from returning an earlier test's payment.
 */
package ru.torteza.module.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import coffee.machine.api.CoffeeMachine;
import ru.torteza.app.FrameStore;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.StateFacadeEngine;
import ru.torteza.app.state.TerminalState;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.JammInformer;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.application.collection.MoneyCollectionObserver;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.gui.component.BaseFrame;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.stub.Driver2;
import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.PrinterInfoListener;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.Module;
import ru.torteza.module.input.admin.AdminInputModule;
import ru.torteza.module.input.admin.BaseAdminScreen;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.srv.connector.AppStateWatcher;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.srv.queue.Queue;
import snack.machine.api.SnackMachine;
import stubs.coffee.CoffeeMachineStub;
import stubs.snack.SnackMachineStub;
import stubs.srv.ProcessingServerStub;

/**
 * The input modules that InputModuleFactory names, each opened from a menu item of its type as the
 * context opens it, driven through its screens' listeners, its job ending at the processing server
 * stand-in, the coffee or snack stand-in or the printer (a queue that records what it is given).
 * Cash comes from the stub validator (a 10.00 note about every 5 s).
 */
public class InputModulesTest {

    /**
     * Service and menu item ids, one per module or drink; waitForPayment matches a server payment
     * to its test by this id.
     */
    static final int ADVANCED = 601;
    static final int MOBILE = 602;
    static final int MOBILE_OTHER = 603;
    static final int ADMIN = 604;
    static final int COFFEE = 605;
    static final int SNACK = 606;
    static final int CHCOPY = 607;
    static final int REPEAT = 608;
    static final int PAYSTAT = 609;
    static final int DRINK = 610;
    static final int CAPPUCCINO = 611;

    private static File dir;
    private static ProcessingServerStub server;
    private static SSLContext previousSsl;
    private static Thread validator;
    private static CoffeeMachineStub coffee;
    private static SnackMachineStub snack;
    private static BaseApplicationContext context;
    /**
     * Set by the overridden showScreen on the event thread and read by the polling helpers on the
     * test thread, hence volatile.
     */
    private static volatile ContentScreen lastScreen;
    /**
     * Copy-on-write because dialogs are added on the event thread while the test thread reads
     * them.
     */
    private static final List<DialogInterface> dialogs = new CopyOnWriteArrayList<DialogInterface>();
    /**
     * Filled by RecordingPrinterQueue; printedOf scans it in insertion order.
     */
    private static final List<Object> printed = new CopyOnWriteArrayList<Object>();
    /**
     * Written by item while references builds the menu during start, and read afterwards by
     * choose.
     */
    private static final Map<Integer, MenuItem> items = new HashMap<Integer, MenuItem>();
    /**
     * Returned both by the StateFacade engine and by the connector's state watcher, so both see
     * the same value.
     */
    private static volatile TerminalState state = new TerminalState(0, 0);
    /**
     * Kept so the stacker test can build its own MoneyCollectionObserver over the same handlers
     * the admin module was given.
     */
    private static MoneyCollectionHandler cashHandler;
    private static MoneyCollectionHandler coinHandler;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("inputs").toFile();
        // the messages folder, as Main sets it
        i18n.B.message = new File("home/resources/i18n/");
        System.setProperty("terminal.dir", dir.getAbsolutePath());
        server = new ProcessingServerStub();
        int port = freePort();
        server.start(port);
        previousSsl = SSLContext.getDefault();
        SSLContext.setDefault(server.clientContext());
        // The sequence manager keeps its files under this run's temporary directory.
        SequenceManager.getInstance().createManager(dir + "/sequence");
        final ClientInterface ci = new ClientInterface(connector(port), new Queue(new File(dir, "queue.obj").getAbsolutePath(), null), false);

        // The machine stubs listen on fixed ports 2080 and 2180, unlike the processing server's
        // free port; each runs its loop on a named thread and is closed in stop.
        coffee = new CoffeeMachineStub(2080, 300);
        new Thread(new Runnable() {
            public void run() {
                coffee.run();
            }
        }, "coffee stand-in").start();
        snack = new SnackMachineStub(2180);
        new Thread(new Runnable() {
            public void run() {
                snack.run();
            }
        }, "snack stand-in").start();
        CoffeeMachine.setDefaultInstance(new CoffeeMachine());
        SnackMachine.setDefaultInstance(new SnackMachine());

        // The engine returns the shared state field on each call, so a later change to state is
        // seen by every caller.
        StateFacade.setEngine(new StateFacadeEngine() {
            public TerminalState getState() {
                return state;
            }
        });
        // Resets the ReferenceManager singleton and fills it with the test dealer, point, user and
        // menu.
        references();
        final CashBox cash = new CashBox(dir + "/cash.obj", DeviceClass.CashAcceptor);
        // Each box keeps its own file in the temporary directory.
        final CashBox coin = new CashBox(dir + "/coin.obj", DeviceClass.CoinAcceptor);
        CashManager.setDefaultInstance(new BaseCashManager(cash, coin, null));
        Driver2 driver = new Driver2();
        CashManager.getDefaultInstance().addCashDevice(driver);
        // The validator driver runs on its own thread, which stop interrupts.
        validator = new Thread(driver, "ValidatorStub2");
        validator.start();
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
        ru.torteza.hdw.dev.keyboard.ExtKeyboard.setInstance(new ru.torteza.hdw.dev.keyboard.VoidExtKeyboard());
        Class.forName("ru.torteza.skin.SkinLoader");
        // The frame and the context are built on the event thread as Swing requires, and
        // invokeAndWait keeps start from going on before context is set.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                BaseFrame frame = new BaseFrame();
                FrameStore.setFrame(frame);
                // Both overrides record first and then call super, so the module's view of showing
                // is unchanged while the test keeps the last screen and every dialog.
                context = new BaseApplicationContext(new RecordingPrinterQueue(), ci, null, new JammInformer(ci), null,
                        Executors.newSingleThreadScheduledExecutor()) {
                    @Override
                    public void showScreen(ContentScreen screen) {
                        lastScreen = screen;
                        super.showScreen(screen);
                    }

                    @Override
                    public void showDialog(DialogInterface dialog) {
                        dialogs.add(dialog);
                        super.showDialog(dialog);
                    }
                };
                frame.setVisible(true);
            }
        });
        // Registers the context with the factory before any module is requested below.
        InputModuleFactory.init(context);
        // as TerminalApplication joins the service menu
        AdminInputModule admin = (AdminInputModule) InputModuleFactory.getModule(ProviderType.AdminProvider);
        // One handler per cash box, both bound to the context; the admin module gets them, and the
        // stacker test reuses them.
        cashHandler = new MoneyCollectionHandler(cash);
        cashHandler.setApplicationContext(context);
        coinHandler = new MoneyCollectionHandler(coin);
        coinHandler.setApplicationContext(context);
        admin.setCollectionHandlers(cashHandler, coinHandler);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only the validator thread is interrupted; the machine stubs are stopped through close.
        validator.interrupt();
        server.stop();
        SSLContext.setDefault(previousSsl);
        coffee.close();
        snack.close();
    }

    @Before
    public void toMenu() throws Exception {
        Module m = context.getModuleStore().getModule();
        // For a current module of any type other than 0 or 1, wait up to 60 s for type 1;
        // waitForModuleType returns when time runs out without failing.
        if (m != null && m.getType() != 0 && m.getType() != 1) {
            waitForModuleType(1, 60000);
        }
        onEdt(new Runnable() {
            public void run() {
                context.toMainMenu();
            }
        });
        // Cleared after the menu switch, so each test sees only its own dialogs and prints.
        dialogs.clear();
        printed.clear();
    }

    /** A scenario service: its scenario screen filled, "pay" reached, the payment on the server. */
    @Test
    public void advancedScenarioIsFilledAndPaid() throws Exception {
        choose(ADVANCED);
        // The account goes in one Next action, as the scenario screen would report it.
        next(field("account", "12345678"));
        OperationStub op = waitForPayment(ADVANCED);
        assertEquals("12345678", op.getForm().get("account"));
        assertEquals(new Sum(10.0), op.getSumResult().getCash());
    }

    /** A number in the range of the chosen operator is paid to it. */
    @Test
    public void mobileTopUpFindsTheOperatorByRange() throws Exception {
        choose(MOBILE);
        next(field("id1", "9161234567"));
        OperationStub op = waitForPayment(MOBILE);
        assertEquals("9161234567", op.getForm().get("id1"));
    }

    /** A number in no range: the user is asked whether to pay anyway. */
    @Test
    public void mobileNumberOfNoOperatorIsAsked() throws Exception {
        choose(MOBILE);
        next(field("id1", "5550000000"));
        DialogInterface d = waitForDialog();
        // The dialog text is passed as the message, so a failure shows what the dialog said.
        assertTrue(text(d.getPanel()), text(d.getPanel()).contains("5550000000"));
    }

    /** A number of another operator's range: asked Yes or No; No goes on with the chosen service. */
    @Test
    public void mobileNumberOfAnotherOperatorIsAsked() throws Exception {
        choose(MOBILE);
        next(field("id1", "9261234567"));
        DialogInterface d = waitForDialog();
        Locale ru = new Locale("ru");
        // Captions are looked up in the i18n bundle for the ru locale.
        assertNotNull(button(d.getPanel(), i18n.B.get("DC.button.yes", ru)));
        final AbstractButton no = button(d.getPanel(), i18n.B.get("DC.button.no", ru));
        assertNotNull(text(d.getPanel()), no);
        onEdt(new Runnable() {
            public void run() {
                no.doClick();
            }
        });
        // an earlier test's unanswered question may still pay its number to MOBILE
        OperationStub op = waitForPayment(MOBILE);
        // Older MOBILE payments are skipped until the one for this number arrives; each
        // waitForPayment call moves lastSeen past the one it returns.
        while (!"9261234567".equals(op.getForm().get("id1"))) {
            op = waitForPayment(MOBILE);
        }
    }

    /** Service menu: a wrong password is refused, the right one opens it; a cash collection is printed. */
    @Test
    public void serviceMenuLoginThenCashCollectionIsPrinted() throws Exception {
        choose(ADMIN);
        // Login and password go together in one Next action.
        next(field("login", "admin1"), field("password", "wrong-pw"));
        DialogInterface refused = waitForDialog();
        assertTrue(text(refused.getPanel()).contains(i18n.B.get("ServiceMenu.open.error", new Locale("ru"))));
        assertTrue(!(lastScreen instanceof BaseAdminScreen));
        next(field("login", "admin1"), field("password", "secret1"));
        long end = System.currentTimeMillis() + 10000;
        // The service menu opens asynchronously, so the test polls up to 10 s for the admin
        // screen.
        while (!(lastScreen instanceof BaseAdminScreen) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("service menu not shown", lastScreen instanceof BaseAdminScreen);
        final BaseAdminScreen screen = (BaseAdminScreen) lastScreen;
        onEdt(new Runnable() {
            public void run() {
                // The collection button is reached through the admin screen's own getters and
                // clicked on the event thread.
                screen.getAdminPanel().getMainPanel().getCashMoneyCollection().doClick();
            }
        });
        assertNotNull("no money collection printed", waitForPrinted(MoneyCollection.class, 20000));
        onEdt(new Runnable() {
            public void run() {
                screen.getAdminPanel().getMainPanel().getCloseServiceMenu().doClick();
            }
        });
    }

    /** Stacker removed: the collector password is asked, a wrong one is refused, the right one collects the notes. */
    @Test
    public void stackerRemovedAsksTheCollectorPassword() throws Exception {
        set(ReferenceManager.getInstance().getPoint(), "collectorPassword", md5("5678"));
        // The point's collector password was set just before to the MD5 hex of 5678 and collection
        // strategy 2 is set to 1; the finally block clears the password again.
        ReferenceManager.getInstance().getPointOptions().setCollectionStrategy2(1);
        try {
            final MoneyCollectionObserver observer = new MoneyCollectionObserver(cashHandler, coinHandler);
            observer.setContext(context);
            onEdt(new Runnable() {
                public void run() {
                    // Both statuses are sent on the event thread, Ok before StackOut.
                    observer.update(ValidatorStatus.Ok);
                    observer.update(ValidatorStatus.StackOut);
                }
            });
            // A wrong password, 0000, is entered on the first dialog.
            type(waitForDialog(), "0000");
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 s for a second dialog so that waitForDialog, which returns the newest
            // one, gives the refusal and not the first password dialog.
            while (dialogs.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            DialogInterface again = waitForDialog();
            assertTrue(text(again.getPanel()).contains(bb.getString("collector.password.fail")));
            // Nothing of this type may be printed yet, since the wrong password must not collect.
            assertTrue("collected with a wrong password", printedOf(MoneyCollection.class) == null);
            type(again, "5678");
            assertNotNull("no money collection printed", waitForPrinted(MoneyCollection.class, 20000));
        } finally {
            set(ReferenceManager.getInstance().getPoint(), "collectorPassword", null);
        }
    }

    /** Types the keys on the dialog's keypad and presses its enter button. */
    private static void type(DialogInterface dialog, String keys) throws Exception {
        // A newline is appended so the loop ends by pressing the enter button, whose caption comes
        // from the skin bundle.
        for (char c : (keys + "\n").toCharArray()) {
            final AbstractButton b = button(dialog.getPanel(), c == '\n' ? bb.getString("collector.password.button.enter") : String.valueOf(c));
            assertNotNull("no button " + c, b);
            onEdt(new Runnable() {
                public void run() {
                    b.doClick();
                }
            });
        }
    }

    private static AbstractButton button(Container c, String caption) {
        for (Component child : c.getComponents()) {
            // The caption is the trimmed text of all labels and text components inside the button,
            // so a button holding its caption in a label matches; unlike CardTestKit's find,
            // disabled buttons match too.
            if (child instanceof AbstractButton && caption.equals(text((Container) child).trim())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, caption);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** A drink chosen, paid, made by the coffee stand-in and the sale on the server. */
    @Test
    public void coffeeDrinkIsSold() throws Exception {
        // Drink number 1 of the machine, stopping at its ingredients screen.
        chooseDrink(1, ru.torteza.skin.ntspay.content.universal.BsInfoCoffeeIngredientsScreen.class);
        next(field("sugar", "2"));
        OperationStub op = waitForPayment(DRINK);
        // id1 carries 11, the drink-id set on the DRINK menu item in references.
        assertEquals("11", op.getForm().get("id1"));
    }

    /**
     * A drink whose topping the machine has run out of (the stand-in's third, chocolate) is
     * refused after the pay: the pack is cancelled and the change voucher holds all that came in.
     */
    @Test
    public void refusedDrinksVoucherHoldsTheWholeIncome() throws Exception {
        // Drink number 2 stops at a topping screen, and topping 3 is sent in the Next data.
        chooseDrink(2, ru.torteza.skin.ntspay.content.universal.BsInfoCoffeeToppingScreen.class);
        next(field("sugar", "2"), field("toppingNo", "3"));
        // The voucher operation is given up to 60 s to be printed.
        Operation op = (Operation) waitForPrinted(Operation.class, 60000);
        // An empty out list and a PIN nominal equal to the keeper's sum show that the whole income
        // went onto the voucher.
        assertTrue(op.getSumResult().getOut().isEmpty());
        assertNotNull(op.getPinCode());
        assertEquals(op.getKeeper().getSum(), op.getPinCodeNominal());
    }

    /** The coffee module opened, the stand-in's drink of that number chosen, up to its settings screen. */
    private static void chooseDrink(int number, Class<?> settingsScreen) throws Exception {
        choose(COFFEE);
        waitForListenerOf(ru.torteza.skin.ntspay.content.universal.BsSelectorCoffeeCommonScreen.class);
        Map<String, Object> data = new HashMap<String, Object>();
        // The drink goes into the action data under #coffee.drink, as the selector screen would
        // report it.
        data.put("#coffee.drink", CoffeeMachine.getDefaultInstance().getDrink(number));
        ((coffee.machine.model.Drink) data.get("#coffee.drink")).setAvailable(true);
        action("Next", data);
        waitForListenerOf(settingsScreen);
    }

    /**
     * A snack chosen with its count, paid and dropped by the snack stand-in; with a present
     * dispenser the gift pack that follows gives presents, not a second snack.
     */
    @Test
    public void snackIsSold() throws Exception {
        final int[] presents = new int[1];
        // A dispenser that only adds up the counts asked of it and prices every present at 100;
        // finally removes it.
        Dispenser.setInstance(new Dispenser() {
            public void run() {
            }

            public void givePresent(int count) {
                presents[0] += count;
            }

            public int getPresentCost(int count) {
                return 100;
            }
        });
        try {
            // Stock of snack 1 before the sale, compared with the stock after it.
            int before = SnackMachine.getDefaultInstance().getSnackCount(1).getSnackCount();
            choose(SNACK);
            waitForListenerOf(ru.torteza.skin.ntspay.content.universal.BsSelectorSnackScreen.class);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("#snack", SnackMachine.getDefaultInstance().getSnacks().get("1"));
            action("Next", data);
            waitForListenerOf(ru.torteza.skin.ntspay.content.universal.BsInfoSnackCountScreen.class);
            next(field("count", "1"));
            waitForPayment(SNACK);
            // the gift pack ends in the main menu
            assertEquals(1, waitForModuleType(1, 60000));
            // At least one present was given out by the gift pack.
            assertTrue(presents[0] > 0);
            // The stock of snack 1 dropped by exactly one.
            assertEquals(before - 1, SnackMachine.getDefaultInstance().getSnackCount(1).getSnackCount().intValue());
        } finally {
            Dispenser.setInstance(null);
        }
    }

    /** A cheque copy asked by operation number and PIN is printed (a wrong PIN is refused); the last payment is opened again. */
    @Test
    public void chequeCopyAndLastPaymentRepeat() throws Exception {
        choose(ADVANCED);
        next(field("account", "87654321"));
        OperationStub paid = waitForPayment(ADVANCED);
        // The payment's module is given up to 60 s to get back to the menu before the cheque copy
        // module is chosen.
        waitForModuleType(1, 60000);
        // Cleared so that only the copy's print and the refusal dialog are checked below.
        printed.clear();
        dialogs.clear();
        // a wrong PIN is refused (the payment has none: its PIN is the empty one)
        choose(CHCOPY);
        // operation is the server's id for the paid operation, and PIN 1 is expected to be
        // refused.
        next(field("operation", "" + paid.getIdOperation()), field("pin", "1"));
        final DialogInterface refused = waitForDialog();
        assertTrue(text(refused.getPanel()), text(refused.getPanel()).contains(i18n.B.get("Module.input.chcopy.failure", new Locale("ru"))));
        onEdt(new Runnable() {
            public void run() {
                // The refusal is dismissed through its default action before the module is opened
                // again.
                refused.processDefaultActon();
            }
        });
        choose(CHCOPY);
        // A null PIN from the server is sent as an empty string.
        next(field("operation", "" + paid.getIdOperation()), field("pin", paid.getPinCode() == null ? "" : paid.getPinCode()));
        Operation copy = (Operation) waitForPrinted(Operation.class, 20000);
        assertNotNull("no cheque copy printed", copy);
        // The copy printed carries the same operation id as the payment.
        assertEquals(paid.getIdOperation(), copy.getIdOperation());

        onEdt(new Runnable() {
            public void run() {
                context.toMainMenu();
            }
        });
        // Checks that the session holds a last payment before REPEAT is chosen.
        assertNotNull(Session.getInstance().getLastPayment());
        choose(REPEAT);
        // the scenario service opens again with the last payment's account
        waitForModuleType(2, 10000);
        Object data = ((BaseInputModule) InputModuleFactory.getModule(ProviderType.AdvancedProvider)).getDataContext().get("account");
        assertEquals("87654321", ((InputElement) data).getValue());
    }

    /** The status of a payment is asked from the server. */
    @Test
    public void paymentStatusIsAskedFromTheServer() throws Exception {
        // The server counts getOperations requests, and the count taken before lets the test
        // expect exactly one new request.
        int before = server.getReportCount("getOperations");
        choose(PAYSTAT);
        // The three fields of the status form go in one Next action.
        next(field("check", "15"), field("date", "01022026"), field("account", "12345"));
        DialogInterface d = waitForDialog();
        assertEquals(before + 1, server.getReportCount("getOperations"));
        // The dialog shows the bundle's not-found message.
        assertTrue(text(d.getPanel()), text(d.getPanel()).contains(i18n.B.get("Module.input.paystat.notfound", new Locale("ru"))));
    }

    // --- helpers

    private static Map.Entry<String, Object> field(String id, String value) {
        // Id and label are the same string, and the value is wrapped in an InputElement.
        return new java.util.AbstractMap.SimpleEntry<String, Object>(id, new InputElement(id, id, value));
    }

    @SafeVarargs
    private static void next(Map.Entry<String, Object>... fields) throws Exception {
        // A later field with the same id replaces an earlier one.
        Map<String, Object> data = new HashMap<String, Object>();
        for (Map.Entry<String, Object> f : fields) {
            data.put(f.getKey(), f.getValue());
        }
        action("Next", data);
    }

    /** The action as the shown screen reports it to the listener its module set. */
    private static void action(final String action, final Map<String, Object> data) throws Exception {
        // The listener comes from the screen shown last, so the action reaches whichever module
        // showed it.
        final ScreenListener l = waitForListener();
        onEdt(new Runnable() {
            public void run() {
                // Invoked on the event thread with an empty callback.
                l.onAction(action, data, new Runnable() {
                    public void run() {
                    }
                });
            }
        });
    }

    private static ScreenListener waitForListener() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ContentScreen cs = lastScreen;
            if (cs instanceof ContentScreenAdapter) {
                // The adapter's private screen field holds the wrapped screen, and the listener is
                // searched three levels deep from it.
                Object screen = get(cs, ContentScreenAdapter.class, "screen");
                ScreenListener l = findListener(screen, 3);
                if (l != null) {
                    return l;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen with a listener: " + lastScreen);
    }

    private static void waitForListenerOf(Class<?> screenType) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ContentScreen cs = lastScreen;
            // Only the wrapped screen's type is compared here; no listener is required.
            if (cs instanceof ContentScreenAdapter && screenType.isInstance(get(cs, ContentScreenAdapter.class, "screen"))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("screen " + screenType.getSimpleName() + " not shown, last: " + lastScreen);
    }

    private static ScreenListener findListener(Object o, int depth) throws Exception {
        // depth bounds the recursion: with 3, listener fields are looked for on the screen, on the
        // objects it references and on the objects those reference.
        if (o == null || depth == 0) {
            return null;
        }
        // First pass: any non-static, non-primitive field in the class chain holding a
        // ScreenListener is returned at once, so a direct field always wins over a nested one.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object v = f.get(o);
                if (v instanceof ScreenListener) {
                    return (ScreenListener) v;
                }
            }
        }
        // Second pass: only fields whose declared type is in the ru.torteza packages are followed,
        // which keeps the walk out of Swing and JDK objects.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        || !f.getType().getName().startsWith("ru.torteza")) {
                    continue;
                }
                f.setAccessible(true);
                ScreenListener l = findListener(f.get(o), depth - 1);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static Object get(Object o, Class<?> c, String name) throws Exception {
        // The field is looked up on the given class, so an instance of a subclass is read through
        // the field its parent declares.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** What was printed of that type, waited for up to ms (null when nothing came). */
    private static Object waitForPrinted(Class<?> type, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Returns as soon as one object of the type shows up, and returns null without failing
        // after ms.
        while (printedOf(type) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return printedOf(type);
    }

    private static Object printedOf(Class<?> type) {
        // Insertion order, so the first object of the type that was printed is returned even when
        // there are several.
        for (Object o : printed) {
            if (type.isInstance(o)) {
                return o;
            }
        }
        return null;
    }

    private static DialogInterface waitForDialog() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (dialogs.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("no dialog", !dialogs.isEmpty());
        // Sleeps 300 ms before taking the newest dialog, so a dialog added during that pause is
        // the one returned.
        Thread.sleep(300);
        return dialogs.get(dialogs.size() - 1);
    }

    private static String text(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            // Texts are joined one per line; a label whose text is null falls through to the
            // container branch and is searched inside.
            if (child instanceof JLabel && ((JLabel) child).getText() != null) {
                sb.append(((JLabel) child).getText()).append('\n');
            } else if (child instanceof javax.swing.text.JTextComponent) {
                sb.append(((javax.swing.text.JTextComponent) child).getText()).append('\n');
            } else if (child instanceof Container) {
                sb.append(text((Container) child));
            }
        }
        return sb.toString();
    }

    private static void choose(final int serviceId) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Runs on the event thread; an id with no item passes null as the item.
                context.toMainMenu(null, items.get(serviceId));
            }
        });
    }

    private static OperationStub waitForPayment(int serviceId) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Scans payment ids 0 to 31999, every 200 ms for up to 60 s, and returns the first in
            // scan order of that service whose operation id is above lastSeen, moving lastSeen to
            // it.
            for (int id = 0; id < 32000; id++) {
                OperationStub op = server.getPayment(id);
                if (op != null && op.getIdService() == serviceId && op.getIdOperation() > lastSeen) {
                    lastSeen = op.getIdOperation();
                    return op;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no payment of service " + serviceId + " on the server");
    }

    /**
     * Shared by every test in the class and only ever raised, so a payment with an operation id at
     * or below it is skipped.
     */
    private static int lastSeen = -1;

    private static int waitForModuleType(int type, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Module m = context.getModuleStore().getModule();
        // Returns the type found, which differs from the one asked for when ms runs out; callers
        // that ignore the result do not fail.
        while ((m == null || m.getType() != type) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            m = context.getModuleStore().getModule();
        }
        return m == null ? -1 : m.getType();
    }

    private static void onEdt(Runnable r) throws Exception {
        // Blocks until r has run on the event thread; an exception thrown in r comes back wrapped
        // in InvocationTargetException.
        EventQueue.invokeAndWait(r);
    }

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    private static ServerInterface connector(int serverPort) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        // Two separate pairs: the terminal's private key and the other pair's public key are
        // written.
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
                        // Reads the shared state field, the same one the StateFacade engine
                        // returns.
                        return state;
                    }
                });
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = null;
        // Walks up from the object's class until some class declares the field; a name found
        // nowhere leaves f null and fails at setAccessible.
        for (Class<?> c = o.getClass(); f == null && c != null; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException ex) {
                // выше по иерархии
            }
        }
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * The menu of the tests, one item a module, and the service-menu user admin1 (password
     * secret1) with the main tab and its note collection button.
     */
    private static void references() throws Exception {
        Field f = ReferenceManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The singleton's private static instance is set to null before getInstance is called.
        f.set(null, null);
        ReferenceManager rm = ReferenceManager.getInstance();
        rm.setDealer(new Dealer("Агент", "7700000000", "Москва", "8-800", "9-18"));
        rm.setPoint(new Point(42, "Точка", "Тверская, 1"));
        rm.setPaymentSystem(new PaymentSystem("Система", "www"));
        rm.setPointOptions(new PointOptions());
        // The service-menu user's fields are written by reflection; the password is stored as the
        // MD5 hex of secret1, and accessList names cashMoneyCollection and testPrinter on the main
        // tab.
        ServerUser user = new ServerUser();
        set(user, "id", (short) 7);
        set(user, "login", "admin1");
        set(user, "password", md5("secret1"));
        set(user, "fio", "Иванов");
        set(user, "accessList", "main:cashMoneyCollection,testPrinter;");
        rm.setServerUsers(new ServerUser[] {user});
        List<MenuItem> list = new ArrayList<MenuItem>();
        list.add(item(ADVANCED, ProviderType.AdvancedProvider));
        list.add(item(MOBILE, ProviderType.Mobile));
        list.add(item(MOBILE_OTHER, ProviderType.Mobile));
        list.add(item(ADMIN, ProviderType.AdminProvider));
        MenuItem coffeeItem = item(COFFEE, ProviderType.NtsCoffeeProvider);
        list.add(coffeeItem);
        MenuItem drink = item(DRINK, ProviderType.NtsCoffeeProvider);
        // the stand-in's first recipe (number 1) has the id 11
        drink.getService().getProperties().put("drink-id", "11");
        list.add(drink);
        MenuItem cappuccino = item(CAPPUCCINO, ProviderType.NtsCoffeeProvider);
        cappuccino.getService().getProperties().put("drink-id", "12");
        // offline: the change voucher is made before the drink
        set(cappuccino.getService(), "processingType", ProcessingType.Offline);
        list.add(cappuccino);
        list.add(item(SNACK, ProviderType.NtsSnackProvider));
        list.add(item(CHCOPY, ProviderType.ChCopyProvider));
        list.add(item(REPEAT, ProviderType.LastPaymentRepeatProvider));
        list.add(item(PAYSTAT, ProviderType.PaymentStatusProvider));
        // Every item sits in one service group with label 1.
        ServiceType group = new ServiceType("Все");
        group.setLabel(1);
        group.setMenuItems(list.toArray(new MenuItem[list.size()]));
        Menu menu = new Menu();
        menu.setTypes(new ServiceType[] {group});
        rm.setMenu(menu);
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Hex digest with two lowercase digits per byte; b & 0xff maps a negative byte into 0..255
        // before formatting, so -1 gives ff.
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes())) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static MenuItem item(int id, ProviderType type) throws Exception {
        // Every service is online, takes sums from 1.0 to 1000.0, has no check dialog and no paper
        // requirement, and finishes automatically; only id, name and provider type differ, apart
        // from later changes such as cappuccino's offline processing.
        Service s = new Service(id);
        s.setName("Услуга " + id);
        s.setPrintName("Услуга " + id);
        set(s, "code", id);
        set(s, "providerType", type);
        set(s, "paymentSchemaFlags", 1);
        set(s, "minSum", new Sum(1.0));
        set(s, "maxSum", new Sum(1000.0));
        set(s, "maxInputSum", new Sum(1000.0));
        set(s, "changeType", 0);
        set(s, "processingType", ProcessingType.Online);
        set(s, "printCheckDialog", Boolean.FALSE);
        set(s, "paperRequire", Short.valueOf((short) 0));
        set(s, "autoFinishPayment", true);
        Commission c = new Commission(id, "dealer", CommissionType.Direct, 0.0);
        set(s, "commission", c);
        MenuItem mi = new MenuItem();
        mi.setIdMenuItem(id);
        mi.setService(s);
        mi.setCommission(c);
        // Registers the item by id for choose.
        items.put(id, mi);
        return mi;
    }

    /** The printer: keeps what it is given to print. */
    private static class RecordingPrinterQueue implements PrinterQueue {
        public void run() {
        }

        public void setPrinter(Printer printer) {
        }

        /**
         * Each print method appends its argument to printed; the report methods do nothing and the
         * waiting ones return null.
         */
        public void print(Operation operation) {
            printed.add(operation);
        }

        public void printGroup(GroupOperation operation) {
            printed.add(operation);
        }

        public void print(MoneyCollection moneyCollection) {
            printed.add(moneyCollection);
        }

        public void printCustomDocument(CustomData customData) {
            printed.add(customData);
        }

        public void report(ReportRequest request) {
        }

        public ReportResult reportAndWait(ReportRequest request) {
            return null;
        }

        public void report(ReportByDate rbd) {
        }

        public ReportResult reportAndWait(ReportByDate request) {
            return null;
        }

        public short getCheckNumber() {
            return 0;
        }

        public PrinterType getPrinterType() {
            return PrinterType.PosPrinter;
        }

        public void addInfoListener(PrinterInfoListener listener) {
        }

        public void addObserver(PrinterStatusObserver observer) {
        }

        public int getFiscalServerStatus() {
            return 0;
        }

        public PrinterStatus getLastStatus() {
            return null;
        }
    }
}
