/*
 * Sets up, once per card test class, what a card module needs to run without a terminal: a
 * temporary terminal directory, a silent problem notifier, a void keyboard, the loaded skin, the
 * card module store configured from home/, and a Context whose connector reaches a
 * ProcessingServerStub over TLS. Context records the screens and dialogs it is asked to show in
 * lists that the static helpers poll from the test thread. press and pressNext click a button on
 * the newest screen that has it, type clicks keypad keys, and waitDialog and waitText wait for a
 * dialog or a label text. payment builds the session pack that the Processing module reads. start
 * must run before any helper, and stop after the class so that the JVM's default SSLContext is
 * restored.
 */
package ru.torteza.module.card;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.cash.Sum;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.Intent;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.srv.connector.AppStateWatcher;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.queue.Queue;
import ru.torteza.system.util.fraud.FraudQueue;
import stubs.srv.ProcessingServerStub;

/**
 * Test support for the card jobs: the skin, the bank-card module on its stand-in (the settings of
 * home/), a module context that keeps the screens and dialogs it is asked to show, the processing
 * server stand-in behind the context's connector, and the payment pack as an input module leaves
 * it.
 */
public class CardTestKit {

    /** The context of the modules: the screens and dialogs shown are kept for the test. */
    public static class Context implements ApplicationContext {
        /**
         * Copy-on-write because screens are added from module threads while the test thread
         * iterates over them in press, type and waitText.
         */
        public final List<ContentScreen> screens = new CopyOnWriteArrayList<ContentScreen>();
        /**
         * Filled by the shell's showPopup, and only with popups that are dialogs.
         */
        public final List<DialogInterface> dialogs = new CopyOnWriteArrayList<DialogInterface>();
        final ClientInterface client;
        final TaskExecutor executor = new TaskExecutor(this);
        final ModuleStore store = new ModuleStore();
        /**
         * A shell with no panel that ignores content and only records dialogs, so nothing is
         * drawn.
         */
        final Shell shell = new Shell() {
            public JPanel getPanel() {
                return null;
            }

            public void showContent(ContentScreen screen) {
            }

            public void showPopup(PopupScreen popup) {
                if (popup instanceof DialogInterface) {
                    dialogs.add((DialogInterface) popup);
                }
            }
        };

        Context(ClientInterface client) {
            this.client = client;
        }

        public ClientInterface getServerConnector() {
            return client;
        }

        public PrinterQueue getPrinterQueue() {
            return null;
        }

        public FraudQueue getFraudQueue() {
            return null;
        }

        public Shell getShell() {
            return shell;
        }

        public WatchDog getWatchDog() {
            return null;
        }

        public TaskExecutor getTaskExecutor() {
            return executor;
        }

        /**
         * Screens are recorded, not displayed; the helpers read their panels directly.
         */
        public void showScreen(ContentScreen screen) {
            screens.add(screen);
        }

        public void showWait(WaitScreen waitScreen) {
        }

        public void showDialog(DialogInterface dialog) {
            dialog.show(shell);
        }

        /**
         * Does nothing, so module switches made through this call are not followed here.
         */
        public void setModule(Module module) {
        }

        public boolean isCanRedirect() {
            return false;
        }

        /** How many times the module went to the main menu */
        public volatile int menu;

        /**
         * Only the no-argument toMainMenu is counted; the target and group variants do nothing.
         */
        public void toMainMenu() {
            menu++;
        }

        public void toMainMenu(int targetId) {
        }

        public void toMainMenuGroup(int label) {
        }

        public ModuleStore getModuleStore() {
            return store;
        }
    }

    /** Processing: keeps the pack it gets. */
    public static class Processing implements ProcessingModule {
        /**
         * Counted down once process has stored the pack, so a test can await the processing step.
         */
        public final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile so the test thread sees the pack written by whichever thread called process.
         */
        public volatile Pack pack;

        public void process(Environment environment) {
            // Reads the pack from the Session singleton, where payment put it, because the
            // environment built there is given no pack.
            pack = Session.getInstance().getPack();
            done.countDown();
        }

        public int getType() {
            return 5;
        }

        public int getInactivityTimeout() {
            return 60;
        }

        public void cancel(Intent intent) {
        }
    }

    /**
     * Set by start and read by every static helper below, so start has to run first.
     */
    public static Context context;
    /**
     * The Next caption read from the skin's messages file in start, so pressNext matches the text
     * the screens show.
     */
    private static String next;
    /**
     * The JVM default SSLContext from before start replaced it; stop puts it back.
     */
    private static SSLContext previousSsl;

    /**
     * Once per test class: server - the processing server stand-in (started here).
     */
    public static Context start(ProcessingServerStub server) throws Exception {
        // Each start gets a fresh temporary directory, set as terminal.dir, and the connector's
        // key files and queue file are written into it.
        File dir = Files.createTempDirectory("cards").toFile();
        System.setProperty("terminal.dir", dir.getAbsolutePath());
        // A notifier whose methods do nothing, so errors reported by modules during a test are
        // dropped.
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
        // Class.forName initialises the class, running its static initialisation; the Class object
        // itself is not kept.
        Class.forName("ru.torteza.skin.SkinLoader");
        // The card module store is a process-wide singleton, so it is configured only once and
        // later test classes reuse it.
        if (!CardModuleStore.getInstance().isInit()) {
            CardModuleStore.getInstance().setManager(new CardModuleConfigurator(new File("home"), Logger.getLogger("pay")).getManager());
        }
        // freePort returns a port that was free a moment ago, and the server binds it right after.
        int port = freePort();
        server.start(port);
        previousSsl = SSLContext.getDefault();
        // HTTPS calls made through the JVM default context now use the TLS context the server
        // supplies for its clients.
        SSLContext.setDefault(server.clientContext());
        context = new Context(new ClientInterface(connector(dir, port), new Queue(new File(dir, "queue.obj").getAbsolutePath(), null), false));
        Properties bb = new Properties();
        // The charset is given explicitly because Properties.load on a bare InputStream would read
        // ISO-8859-1.
        bb.load(new InputStreamReader(new FileInputStream("home/img/ntspay/messages/messages.properties"), "UTF-8"));
        next = bb.getProperty("button.next");
        return context;
    }

    /**
     * After the test class: stops the server stand-in, the JVM's TLS context is put back.
     */
    public static void stop(ProcessingServerStub server) throws Exception {
        server.stop();
        SSLContext.setDefault(previousSsl);
    }

    /**
     * A setting of params.properties for the run (null removes it).
     */
    public static void setting(String key, String value) throws Exception {
        // Reaches the private defaults Properties of the AppDefaults singleton by reflection and
        // edits it in place, so the change holds for every later reader in this JVM until it is
        // set again.
        Field f = AppDefaults.class.getDeclaredField("defaults");
        f.setAccessible(true);
        Properties p = (Properties) f.get(AppDefaults.getInstance());
        if (value == null) {
            p.remove(key);
        } else {
            p.setProperty(key, value);
        }
    }

    /**
     * A service of the tests: online processing, no commission, the receipt without a question.
     */
    public static MenuItem item(int id) throws Exception {
        // Fields with no setter call here are written by reflection through set.
        Service s = new Service(id);
        s.setName("Связь");
        s.setPrintName("Связь");
        set(s, "processingType", ProcessingType.Online);
        set(s, "printCheckDialog", Boolean.FALSE);
        set(s, "paperRequire", Short.valueOf((short) 0));
        // A direct commission with rate 0.0, shared by the service and the menu item.
        Commission c = new Commission(1, "0%", CommissionType.Direct, 0.0);
        set(s, "commission", c);
        MenuItem mi = new MenuItem();
        mi.setIdMenuItem(id);
        mi.setService(s);
        mi.setCommission(c);
        return mi;
    }

    /**
     * Looks the field up only on the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    public static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * The pack as the input module leaves it (service, one payment, operation sum - null for none)
     * and the payment environment.
     */
    public static Environment payment(MenuItem mi, ProcessingModule processing, Sum sum) {
        // As a side effect the pack is stored on the Session singleton; the returned environment
        // holds the menu item, point, locale and processing module, but no pack.
        Pack pack = new Pack();
        pack.setService(mi.getService());
        pack.setCommission(mi.getCommission());
        Payment p = new Payment();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id1", new InputElement("id1", "Номер", "9001234567"));
        p.setData(data);
        // The same sum, which may be null, is put on the single payment and on the pack.
        p.setOperationSum(sum);
        List<Payment> payments = new ArrayList<Payment>();
        payments.add(p);
        pack.setPayments(payments);
        pack.setOperationSum(sum);
        Session.getInstance().setPack(pack);
        Environment env = new Environment();
        env.setLocale(Locale.getDefault());
        env.setMenuItem(mi);
        env.setPoint(new Point(42, "Точка", "Тверская, 1"));
        env.setProcessingModule(processing);
        return env;
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
        // server can bind that port.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    private static ServerInterface connector(File dir, int serverPort) throws Exception {
        // Two separate 1024-bit key pairs are generated: the private key of one is written as the
        // terminal key and the public key of the other as the server key, both Base64 in US-ASCII.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        File priv = new File(dir, "terminal.key");
        File pub = new File(dir, "server.pub");
        FileUtils.writeStringToFile(priv, Base64.encodeBase64String(kpg.generateKeyPair().getPrivate().getEncoded()), "US-ASCII");
        FileUtils.writeStringToFile(pub, Base64.encodeBase64String(kpg.generateKeyPair().getPublic().getEncoded()), "US-ASCII");
        Map<String, String> params = new HashMap<String, String>();
        params.put("point", "42");
        params.put("private-key", priv.getAbsolutePath());
        params.put("public-key", pub.getAbsolutePath());
        params.put("server", "127.0.0.1");
        params.put("port", String.valueOf(serverPort));
        params.put("scheme", "https");
        params.put("timeout", "5000");
        // The state watcher reports TerminalState(0, 0) every time it is asked.
        return ConnectorFactory.createConnector("ws", new ConnectorConfiguration("ws", params), new ProxyConfiguration(),
                new AppStateWatcher() {
                    public TerminalState getTerminalState() {
                        return new TerminalState(0, 0);
                    }
                });
    }

    /**
     * Presses "Next" on the last screen shown that has it.
     */
    public static void pressNext() throws Exception {
        // next is filled in start, so pressNext only works after start.
        press(next);
    }

    /**
     * Presses the button with the caption on the last screen shown that has it (keypad keys are
     * their characters).
     */
    public static void press(String caption) throws Exception {
        // Polls every 100 ms for up to 10 s because screens are shown from other threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Walks from the newest screen backwards, so the most recent screen with an enabled
            // matching button wins.
            for (int i = context.screens.size() - 1; i >= 0; i--) {
                AbstractButton b = find(context.screens.get(i).getPanel(), caption);
                if (b != null) {
                    b.doClick();
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no button '" + caption + "' on " + context.screens);
    }

    /**
     * Types the keys on the first screen shown after the first 'shown' ones that has them.
     */
    public static void type(int shown, String keys) throws Exception {
        // keys must not be empty: substring(0, 1) would throw, and only its first character
        // decides whether a screen has the keypad.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Screens with an index below shown are skipped; among the rest the newest is tried
            // first, so with shown = 2 and five screens, indices 4, 3 and 2 are checked in that
            // order.
            for (int i = context.screens.size() - 1; i >= shown; i--) {
                JPanel panel = context.screens.get(i).getPanel();
                if (find(panel, keys.substring(0, 1)) != null) {
                    for (char c : keys.toCharArray()) {
                        // Once the first key is found the others are assumed present; a missing
                        // one makes find return null and throws NullPointerException.
                        find(panel, String.valueOf(c)).doClick();
                    }
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen with '" + keys + "' after " + shown + ": " + context.screens);
    }

    /**
     * The dialog shown as number-th (counting from 1).
     */
    public static DialogInterface waitDialog(int number) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // number counts from 1, so waitDialog(2) waits until two dialogs are recorded and returns
        // dialogs.get(1).
        while (context.dialogs.size() < number && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // After 20 s without enough dialogs this fails with the number that was asked for.
        assertTrue("dialog " + number, context.dialogs.size() >= number);
        return context.dialogs.get(number - 1);
    }

    /**
     * Waits for a screen shown with a label holding the text.
     */
    public static void waitText(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Every recorded screen is searched, not only the newest, so text on an earlier screen
            // also ends the wait.
            for (ContentScreen s : context.screens) {
                if (hasText(s.getPanel(), text)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen with '" + text + "'");
    }

    private static boolean hasText(Container c, String text) {
        for (Component child : c.getComponents()) {
            // A label matches when its text contains the wanted text; any other component that is
            // a container, including a label that does not match, is searched recursively.
            if (child instanceof JLabel && ((JLabel) child).getText() != null && ((JLabel) child).getText().contains(text)
                    || child instanceof Container && hasText((Container) child, text)) {
                return true;
            }
        }
        return false;
    }

    private static AbstractButton find(Container c, String caption) {
        for (Component child : c.getComponents()) {
            // Disabled buttons are passed over, so a greyed-out Next does not match and press
            // keeps polling until it is enabled.
            if (child instanceof AbstractButton && child.isEnabled() && caption.equals(captionOf((AbstractButton) child))) {
                return (AbstractButton) child;
            }
            // Depth-first in component order, so the first enabled match found is returned.
            if (child instanceof Container) {
                AbstractButton b = find((Container) child, caption);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static String captionOf(AbstractButton b) {
        // A button with no text of its own is captioned by its first JLabel child; with neither,
        // the caption is null and never equals anything.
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
}
