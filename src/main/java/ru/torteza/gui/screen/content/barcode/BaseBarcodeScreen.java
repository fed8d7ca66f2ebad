/*
 * Drives a barcode entry screen. Keystrokes land in the panel's text area; a release of any key
 * other than Enter switches the stage to Scan. Enter parses the accumulated text with the parser
 * chosen for the field and shows the parsed values. The Next button passes the field, sum and data
 * to every registered listener, and Exit notifies them to leave. setField must run before the
 * first scan, since it creates the parser that analyze uses.
 */
package ru.torteza.gui.screen.content.barcode;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.barcode.parser.BarcodeData;
import ru.torteza.gui.screen.content.barcode.parser.BarcodeParser;
import ru.torteza.gui.screen.content.barcode.parser.BarcodeParserFactory;
import ru.torteza.reference.menu.MenuItem;

/**
 * Базовый экран для работы со сканером штрих-кодов
 */
public class BaseBarcodeScreen implements BarcodeScreen {

    private BarcodePanel panel;
    /**
     * A set, so the same listener added twice is notified once; notification order is not defined.
     */
    private Set<BarcodeListener> listeners;
    private BarcodeStage stage;
    private BarcodeParser parser;
    private BarcodeField field;

    /**
     * Last parse result, read later by the Next button handler.
     */
    private BarcodeData result;

    private Logger log;

    /**
     * Listeners are wired to the panel's text area and buttons once, here, and stay for the
     * screen's lifetime.
     */
    public BaseBarcodeScreen(BarcodePanel panel) {
        if (panel == null) {
            throw new IllegalArgumentException("Нуждаюсь в панели");
        }
        this.panel = panel;
        panel.getTextArea().addKeyListener(new KeyListener());
        panel.getNext().addActionListener(new LocalActionListener());
        panel.getExit().addActionListener(new LocalExitListener());

        listeners = new HashSet<BarcodeListener>();
        log = Logger.getLogger("pay");
        // With additivity off, these messages are not passed on to the parent loggers' appenders.
        log.setAdditivity(false);
    }

    @Override
    public void setField(MenuItem menuItem, BarcodeField field, Locale lc) {
        if (field == null) {
            throw new IllegalArgumentException("Нуждаюсь в BarcodeField");
        }
        log.info("Перехожу к экрану сканера штрих-кодов: " + field + ", locale=" + lc);
        this.field = field;
        panel.init(lc);
        panel.setInfo(menuItem.getService().getImage());
        setStage(BarcodeStage.Idle);
        parser = BarcodeParserFactory.createParcer(field.getParser());
    }

    @Override
    public void addListener(BarcodeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    private void setStage(BarcodeStage stage) {
        this.stage = stage;
        panel.setStage(stage);
    }

    private void analyze() {
        String data = panel.getTextArea().getText();
        // Clearing the text area right after reading it makes the next scan start from empty text.
        panel.getTextArea().setText("");

        log.info("Получена строка: " + data);

        result = parser.parce(data);

        if (result == null) {
            log.error("Невозможно разобрать данные");
            setStage(BarcodeStage.Idle);
            panel.setError();

        } else {
            log.info("Получены данные: " + result);
            // Values are shown in the data map's own iteration order.
            panel.setView(result.getData().values().toArray(new String[result.getData().size()]));
        }
    }

    private class KeyListener extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent evt) {
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                log.info("Данные считаны");
                analyze();
                setStage(BarcodeStage.Finish);
            } else {
                // Only the first key of a new input moves the stage to Scan; later keys leave Scan
                // as it is.
                if (stage == BarcodeStage.Idle || stage == BarcodeStage.Finish) {
                    setStage(BarcodeStage.Scan);
                }
            }
        }
    }

    private class LocalActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            for (BarcodeListener bl : listeners) {
                bl.onBarcode(field, result.getSumTrade(), result.getData());
            }
        }
    }
    
    private class LocalExitListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            for (BarcodeListener bl : listeners) {
                bl.onExit();
            }
        }
    }

    @Override
    public void afterShow() {
        // Deferring to the event queue lets the focus request run after pending show events, so
        // keystrokes go to the text area.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                panel.getTextArea().requestFocus();
            }
        });
    }

    @Override
    public void afterHide() {
        //do nothing
    }
}
