/*
 * Drives the real configurator window from the test thread. Every read or change of a component
 * goes through call() onto the event thread. Clicks that may open a modal dialog go through
 * click() without waiting, and dialog() and waitShowing() poll until the expected window is up.
 * Each test writes terminal.properties into a new app.home, launches Application, edits through
 * the UI, runs the exit listeners through leave(), and reads the file back with a new
 * Configuration. start() saves, and stop() restores, the look and feel, window decorations,
 * scroll-bar width, uncaught-exception handler and app.home.
 */
package ru.torteza.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.jdesktop.application.SingleFrameApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.ProximityPanel;
import ru.torteza.configurator.panels.print.FiscalPrinterPanel;
import ru.torteza.configurator.panels.print.PosPrinterPanel;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventListener.Event.Channel;
import ru.torteza.hardware.scanner.Scanner;
import ru.torteza.io.BasePort;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.keyclient.KeyClientMessageExtractor;
import stubs.key.KeyServerStub;

/**
 * The configurator's window as Application starts it, on a terminal configuration in a temporary
 * home: what is edited reaches the kiosk's Configuration when the user leaves, a scan fills the
 * found device in, and the key server's refusal reaches the dialog.
 */
public class ApplicationViewTest {

    /** The key list at the top of the configuration file */
    private static final String HEADER = "# Terminal configuration\n# device.<DeviceClass>.type   DeviceType name\n";

    /**
     * app.home as it was before the test, or null if it was unset.
     */
    private String savedHome;
    private File home;
    private ApplicationView view;
    private SingleFrameApplication app;
    // what Application.startup() changes for the whole JVM, put back after each test
    private LookAndFeel laf;
    private boolean frameDecorated;
    private boolean dialogDecorated;
    private Object scrollBarWidth;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void start() throws Exception {
        savedHome = System.getProperty("app.home");
        home = Files.createTempDirectory("cfg-home").toFile();
        new File(home, "resources").mkdirs();
        // The hopper's port is a path inside home, which tests compare with home + "/hopper". Its
        // speed of 19200 is read back later as the serial port's speed.
        write("resources/terminal.properties", HEADER + "device.Hopper.type=SCH2Hopper\n"
                + "device.Hopper.port=" + home + "/hopper\n" + "device.Hopper.port.speed=19200\n"
                + "printer.class=FiscalPrinter\n");
        System.setProperty("app.home", home.getPath());
        // Clears the Configuration singleton so the launched application reads this home's file
        // and not one left by an earlier test.
        resetConfiguration();
        laf = UIManager.getLookAndFeel();
        frameDecorated = JFrame.isDefaultLookAndFeelDecorated();
        dialogDecorated = JDialog.isDefaultLookAndFeelDecorated();
        scrollBarWidth = UIManager.get("ScrollBar.width");
        handler = Thread.getDefaultUncaughtExceptionHandler();
        org.jdesktop.application.Application.launch(Application.class, new String[0]);
        // Read on the event thread through invokeAndWait, which runs after the startup work that
        // launch queued there.
        app = call(() -> (SingleFrameApplication) org.jdesktop.application.Application.getInstance());
        view = (ApplicationView) call(() -> app.getMainView());
    }

    @After
    public void stop() throws Exception {
        // Disposing windows and restoring the UI defaults happen on the event thread, like every
        // other Swing access here.
        call(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            UIManager.put("ScrollBar.width", scrollBarWidth);
            UIManager.setLookAndFeel(laf);
            JFrame.setDefaultLookAndFeelDecorated(frameDecorated);
            JDialog.setDefaultLookAndFeelDecorated(dialogDecorated);
            return null;
        });
        // Restored because launching the application replaces the default handler for the whole
        // JVM.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        FileUtils.deleteDirectory(home);
        // Cleared again so later tests do not see a Configuration tied to the deleted home.
        resetConfiguration();
        // clearProperty is used when the property was unset before, because System.setProperty
        // rejects a null value.
        if (savedHome == null) {
            System.clearProperty("app.home");
        } else {
            System.setProperty("app.home", savedHome);
        }
    }

    @Test(timeout = 60000)
    public void editedSettingsAreSavedOnExitAndReadByConfiguration() throws Exception {
        final JComboBox<?>[] hopper = row(DeviceClass.Hopper);
        final PrinterPanel printer = find(PrinterPanel.class);
        // Before any edit, the rows show the values from the file and the title is not the
        // modified one.
        assertEquals(DeviceType.SCH2Hopper, value(hopper[0]));
        assertEquals(home + "/hopper", value(hopper[1]));
        assertEquals(DeviceClass.FiscalPrinter, value(printer.getTypeComboBox()));
        assertFalse(call(() -> view.getFrame().getTitle()).equals(B.get("ApplicationView.title.modified")));

        final JComboBox<?>[] cash = row(DeviceClass.CashAcceptor);
        final JComboBox<?>[] watchDog = row(DeviceClass.WatchDog);
        final JTable switches = find(JTable.class);
        call(() -> {
            choose(cash[0], DeviceType.Ccnet);
            choose(hopper[0], DeviceType.SmartHopper);
            choose(printer.getTypeComboBox(), DeviceClass.PosPrinter);
            find(PosPrinterPanel.class).getPrintWidthTextField().setText("72");
            find(FiscalPrinterPanel.class).getScrollTextField().setText("3");
            find(ProximityPanel.class).getMppkPathTextField().setText("/opt/mppk");
            choose(watchDog[0], DeviceType.Alarm);
            // the first switch takes the second one's channel: the two swap
            switches.getModel().setValueAt(switches.getModel().getValueAt(1, 1), 0, 1);
            return null;
        });
        // Once something has been edited, the title switches to the modified text.
        assertEquals(B.get("ApplicationView.title.modified"), call(() -> view.getFrame().getTitle()));
        leave();

        // The empty anonymous subclass builds a Configuration straight from the saved file, apart
        // from the application's own singleton.
        Configuration c = new Configuration(new File(home, "resources/terminal.properties")) {
        };
        assertEquals(DeviceType.Ccnet, c.getDeviceConfiguration(DeviceClass.CashAcceptor).getDeviceType());
        // Ccnet was chosen without a port, so no port is saved for the cash acceptor.
        assertNull(c.getDeviceConfiguration(DeviceClass.CashAcceptor).getPort());
        DeviceConfiguration<? extends Port> h = c.getDeviceConfiguration(DeviceClass.Hopper);
        assertEquals(DeviceType.SmartHopper, h.getDeviceType());
        // Changing the hopper's type keeps the port path and the 19200 speed that came from the
        // file.
        assertEquals(home + "/hopper", h.getPort().getName());
        assertEquals(19200, ((SerialPort) h.getPort()).getParams().getSpeed());
        assertEquals(DeviceClass.PosPrinter, c.getPrinterClass());
        assertEquals(72, c.getPosPrinterOptions().getWidth());
        assertEquals(Integer.valueOf(3), c.getKkmOptions().getScroll());
        assertEquals("/opt/mppk", c.getMppkPath());
        Map<Integer, Channel> map = c.getWatchDogSettings().getSwitchMap();
        assertEquals(Arrays.asList(Channel.TopBox, Channel.Safe, Channel.BottomBox),
                Arrays.asList(map.get(1), map.get(2), map.get(4)));
        // the key list stays at the top, with no comment of the save after it
        String saved = new String(Files.readAllBytes(new File(home, "resources/terminal.properties").toPath()), StandardCharsets.UTF_8);
        // startsWith with the offset HEADER.length() tests the character right after the header.
        assertTrue(saved, saved.startsWith(HEADER) && !saved.startsWith("#", HEADER.length()));
    }

    @Test(timeout = 60000)
    public void portSpeedChangeAloneIsSaved() throws Exception {
        JComboBox<?>[] hopper = row(DeviceClass.Hopper);
        // The port button sits in the same panel as the hopper's combo boxes, so it is searched
        // from that panel.
        click(button(hopper[0].getParent(), B.get("ApplicationView.button.port")));
        // The port dialog is found by its speed label. It may be modal, which is why it was opened
        // with click() and is looked up by polling.
        final Window dialog = dialog(B.get("PortConfigurator.speed"));
        call(() -> {
            // The first combo box in the dialog is taken as the speed. 57600 replaces 19200 and is
            // the only edit, yet it must still be written on exit.
            all(dialog, JComboBox.class).get(0).setSelectedItem(57600);
            return null;
        });
        click(button(dialog, B.get("dialog.save")));
        leave();
        Configuration c = new Configuration(new File(home, "resources/terminal.properties")) {
        };
        assertEquals(57600, ((SerialPort) c.getDeviceConfiguration(DeviceClass.Hopper).getPort()).getParams().getSpeed());
    }

    @Test(timeout = 60000)
    public void numberFieldRefusesANonNumberAndSavesANumber() throws Exception {
        final JTextField width = find(FiscalPrinterPanel.class).getPrintWidthTextField();
        call(() -> {
            width.setText("abc");
            // Firing the field's action opens the digital keyboard. Confirming it while the text
            // is "abc" brings up the digit error instead of accepting.
            width.postActionEvent();
            return null;
        });
        final Window keyboard = call(() -> view.getDigitalKeyboard());
        waitShowing(keyboard);
        click(button(keyboard, "OK"));
        final Window error = dialog(B.get("listener.int.digit"));
        call(() -> {
            error.setVisible(false);
            // The keyboard's first text field is its entry line. Hiding the error first lets the
            // second OK reach the keyboard.
            all(keyboard, JTextField.class).get(0).setText("48");
            return null;
        });
        click(button(keyboard, "OK"));
        // Waits until the keyboard hides after accepting 48.
        while (call(() -> keyboard.isShowing())) {
            Thread.sleep(100);
        }
        assertEquals("48", call(() -> width.getText()));
        leave();
        Configuration c = new Configuration(new File(home, "resources/terminal.properties")) {
        };
        // The fiscal printer panel's width is saved as the KKM width option.
        assertEquals(Integer.valueOf(48), c.getKkmOptions().getWidth());
    }

    @Test(timeout = 60000)
    public void scanFillsTheFoundDeviceTypeAndPort() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        // Starts an outside process that joins two pseudo-terminals, linked as a and b in dir. The
        // scanner is probed on a, and the player thread answers on b.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a",
                "pty,raw,echo=0,link=" + dir + "/b").redirectErrorStream(true).start();
        // Waits up to 5 s (50 x 100 ms) for both links to exist before opening them.
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        final SerialPort scanner = new SerialPort(dir + "/b");
        Thread player = new Thread() {
            // a Metrologic scanner acknowledges the probe command
            public void run() {
                byte[] probe = {0x02, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x03};
                while (!isInterrupted()) {
                    try {
                        // Reads exactly the probe's length and writes the single reply byte only
                        // on an exact match. A read that times out throws and is swallowed, so the
                        // loop goes back to checking for interruption.
                        if (Arrays.equals(probe, scanner.read(probe.length))) {
                            scanner.write((byte) 0x06);
                        }
                    } catch (Exception timeout) {
                    }
                }
            }
        };
        try {
            scanner.open();
            // The 300 ms timeout keeps read() from blocking, so the player sees its interruption.
            scanner.setTimeout(300);
            player.start();
            final List<DeviceClass> classes = Collections.singletonList(DeviceClass.BarcodeScanner);
            List<BasePort> ports = new ArrayList<BasePort>();
            ports.add(new SerialPort(dir + "/a"));
            // Only the a end is scanned, and only for barcode scanners. The resulting map from
            // port to type is handed to the view on the event thread.
            final Map<BasePort, DeviceType> found = new Scanner(null).scanSerialPorts(classes, null, ports, null);
            call(() -> {
                view.processScanResult(classes, found);
                return null;
            });
            JComboBox<?>[] row = row(DeviceClass.BarcodeScanner);
            assertEquals(DeviceType.MetrologicScanner, value(row[0]));
            assertEquals(dir + "/a", value(row[1]));
            leave();
            Configuration c = new Configuration(new File(home, "resources/terminal.properties")) {
            };
            assertEquals(DeviceType.MetrologicScanner, c.getBarcodeScannerConfiguration().getDeviceType());
            assertEquals(dir + "/a", c.getBarcodeScannerConfiguration().getPort().getName());
        } finally {
            // The process is destroyed first, then its links are deleted. The player is
            // interrupted and joined for up to 2 s before the port it reads from is closed.
            socat.destroy();
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
            player.interrupt();
            player.join(2000);
            scanner.close();
        }
    }

    @Test(timeout = 60000)
    public void keyServerRefusalReachesTheDialog() throws Exception {
        // With port 0, the real port is read back through getPort() to build the key-server URL.
        KeyServerStub stub = new KeyServerStub(0);
        stub.start();
        try {
            // Points the key client at the stub on the loopback address.
            write("resources/key-server.properties", "url=http://127.0.0.1:" + stub.getPort() + "/\n");
            click(button(view.getFrame(), B.get("ApplicationView.button.key")));
            click(button(dialog(B.get("SelectKeyStoreDialog.title")), B.get("SelectKeyStoreDialog.server")));
            final Window load = call(() -> view.getLoadKeyDialog());
            waitShowing(load);
            call(() -> {
                List<JTextField> fields = all(load, JTextField.class);
                fields.get(0).setText("101");
                fields.get(1).setText("secret");
                return null;
            });
            // The process button's text comes from the application's resource map for
            // LoadKeyDialog, not from B.
            String process = app.getContext().getResourceMap(LoadKeyDialog.class).getString("LoadKeyDialog.processButton.text");
            click(button(load, process));
            // The refusal is recognised by the text KeyClientMessageExtractor gives for code 1.
            Window info = dialog(KeyClientMessageExtractor.getMessage(1));
            call(() -> {
                info.setVisible(false);
                return null;
            });
            // after the refusal the dialog asks again
            waitShowing(load);
            // No connector configuration may be stored after a refused key.
            assertNull(call(() -> Configuration.getInstance().getDefaultConnectorConfiguration()));
        } finally {
            stub.stop();
        }
    }

    /** Leaves the program as SAF does on exit, without ending the JVM. */
    private void leave() throws Exception {
        // Each exit listener that agrees to exit gets willExit on the event thread. The saved file
        // read by the tests is written at this step.
        call(() -> {
            for (org.jdesktop.application.Application.ExitListener l : app.getExitListeners()) {
                if (l.canExit(null)) {
                    l.willExit(null);
                }
            }
            return null;
        });
    }

    /**
     * The name is resolved against home, and the text is written as UTF-8.
     */
    private void write(String name, String text) throws Exception {
        Files.write(new File(home, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Nulls the private static singleton so that the next getInstance() builds a new
     * Configuration.
     */
    private static void resetConfiguration() throws Exception {
        Field f = Configuration.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs c on the event thread and waits for it. An Exception thrown by c is carried back in the
     * list and rethrown here on the calling thread.
     */
    private static <T> T call(final Callable<T> c) throws Exception {
        final List<Object> res = new ArrayList<Object>();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    res.add(c.call());
                } catch (Exception ex) {
                    res.add(ex);
                }
            }
        });
        // invokeAndWait has returned, so res holds its single entry, which is either the result or
        // the exception.
        if (res.get(0) instanceof Exception) {
            throw (Exception) res.get(0);
        }
        @SuppressWarnings("unchecked")
        T t = (T) res.get(0);
        return t;
    }

    /**
     * A depth-first walk in component order. A match that is itself a Container is still searched,
     * so matches nested inside it follow it in the list.
     */
    private static <T> List<T> all(Container root, Class<T> type) {
        List<T> res = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                res.add(type.cast(c));
            }
            if (c instanceof Container) {
                res.addAll(all((Container) c, type));
            }
        }
        return res;
    }

    private <T> T find(Class<T> type) throws Exception {
        // Returns the first match in the main frame in tree order. When there is none, get(0)
        // throws IndexOutOfBoundsException.
        return all(view.getFrame(), type).get(0);
    }

    /** Type and port combo boxes of the row titled with the device class name. */
    private JComboBox<?>[] row(final DeviceClass dc) throws Exception {
        // Finds the label that shows the display name of the class and takes the first two combo
        // boxes of its panel as type and port. Gives null if no such label exists.
        return call(() -> {
            for (JLabel l : all(view.getFrame(), JLabel.class)) {
                if (NameExtractor.getDeviceClassName(dc).equals(l.getText()) && l.getParent() instanceof JPanel) {
                    List<JComboBox> c = all(l.getParent(), JComboBox.class);
                    return new JComboBox<?>[] {c.get(0), c.get(1)};
                }
            }
            return null;
        });
    }

    private static void choose(JComboBox<?> combo, Object value) {
        // Selection goes through a new ComboBoxItem with an empty label. The assertion confirms
        // that an item carrying the same object was found and selected.
        combo.setSelectedItem(new ComboBoxItem(value, ""));
        assertEquals(value, ((ComboBoxItem) combo.getSelectedItem()).getObject());
    }

    private static Object value(final JComboBox<?> combo) throws Exception {
        return call(() -> ((ComboBoxItem) combo.getSelectedItem()).getObject());
    }

    private static AbstractButton button(final Container root, final String text) throws Exception {
        AbstractButton b = call(() -> {
            for (AbstractButton x : all(root, AbstractButton.class)) {
                if (text.equals(x.getText())) {
                    return x;
                }
            }
            return null;
        });
        // Fails with the button text as the message when no button carries it.
        assertNotNull(text, b);
        return b;
    }

    /** A button press that may open a modal dialog, so it is not waited for. */
    private static void click(final AbstractButton b) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /** The showing dialog that has a label containing text. */
    private static Window dialog(final String text) throws Exception {
        // Polls every 100 ms with no limit of its own. A wait that never succeeds is ended by the
        // test's 60 s timeout.
        while (true) {
            Window w = call(() -> {
                for (Window x : Window.getWindows()) {
                    if (x instanceof java.awt.Dialog && x.isShowing()) {
                        for (JLabel l : all(x, JLabel.class)) {
                            if (l.getText() != null && l.getText().contains(text)) {
                                return x;
                            }
                        }
                    }
                }
                return null;
            });
            if (w != null) {
                return w;
            }
            Thread.sleep(100);
        }
    }

    private static void waitShowing(final Window w) throws Exception {
        // Polls like dialog(), bounded only by the test timeout.
        while (!call(() -> w.isShowing())) {
            Thread.sleep(100);
        }
    }
}
