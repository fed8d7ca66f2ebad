/*
 * Runs a cash acceptor test. init() stores the device type and serial port. The start button
 * builds a driver through CashInFactory, registers observers that log each accepted nominal and
 * each status change, runs the driver on its own thread and enables it. The close button calls
 * stop(), which disables the driver and interrupts its thread, and then hides the dialog.
 */
package ru.torteza.configurator;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.configurator.resources.B;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashInFactory;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.io.serial.SerialPort;

/**
 * Проверка приемника наличности: драйвер выбранного типа на выбранном порту принимает все
 * купюры (монеты), а диалог показывает принятые номиналы и состояния приемника. Закрытие
 * диалога выключает приемник и останавливает поток драйвера.
 */
public class TestCashinDialog extends JDialog {

    private DeviceType type;
    private SerialPort port;
    private Validator validator;
    private Thread thread;
    private JTextArea logArea;
    private JButton startButton;

    public TestCashinDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Вызывать перед каждым показом
     */
    public void init(DeviceType type, SerialPort port) {
        // Any driver left from an earlier showing is disabled before the new type and port are
        // stored.
        stop();
        this.type = type;
        this.port = port;
        logArea.setText("");
        startButton.setEnabled(true);
    }

    private void start() {
        validator = CashInFactory.createInstance(type, port);
        // When the factory returns null, the failure is logged and the start button stays enabled
        // so the user can try again. validator stays null, and stop() treats that as nothing
        // running.
        if (validator == null) {
            append(MessageFormat.format(B.get("TestCashinDialog.not-created"), type));
            return;
        }
        validator.addCashObserver(new CashObserver() {
            public void notify(CashUnit cu) {
                append(MessageFormat.format(B.get("TestCashinDialog.accepted"), String.valueOf(cu.getNominal())));
            }
        });
        validator.addStatusObserver(new ValidatorStatusListener() {
            public void update(ValidatorStatus status) {
                append(MessageFormat.format(B.get("TestCashinDialog.status"), status));
            }
        });
        // The driver is a Runnable, so it gets its own named thread; that thread is started before
        // enable() is called.
        thread = new Thread(validator, "TestCashinThread");
        thread.start();
        validator.enable(null, null);
        // The button is disabled after a successful start, so a second click can't create a second
        // driver on the same port; only init() enables it again.
        startButton.setEnabled(false);
        append(MessageFormat.format(B.get("TestCashinDialog.enabled"), type));
    }

    private void stop() {
        if (validator != null) {
            // The acceptor is disabled first and its thread interrupted after. Clearing both
            // fields makes a later stop() do nothing.
            validator.disable();
            thread.interrupt();
            validator = null;
            thread = null;
        }
    }

    private void append(final String text) {
        // Observer callbacks may arrive on the driver thread, and Swing components must be changed
        // on the event thread, so each line is queued there.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                logArea.append(text + "\n");
            }
        });
    }

    private void initComponents() {
        // The window's close control does nothing, so the only way out is the close button, which
        // runs stop() first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        Font font = new Font("Tahoma", Font.PLAIN, 15);
        logArea = new JTextArea(12, 40);
        logArea.setEditable(false);
        logArea.setFont(font);
        startButton = new JButton(B.get("TestCashinDialog.start"));
        startButton.setFont(font);
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                start();
            }
        });
        JButton closeButton = new JButton(B.get("dialog.close"));
        closeButton.setFont(font);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stop();
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
        buttons.add(startButton);
        buttons.add(closeButton);
        JPanel panel = new JPanel(new BorderLayout(5, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JScrollPane(logArea), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        pack();
    }
}
