/*
 * Watches every mouse press in the application and reports a possible stuck touch screen when the
 * same screen point is pressed 20 times within 10 seconds of the first press there. run installs
 * the AWT listener and keeps the thread alive until it is interrupted, then removes the listener
 * on the way out.
 */
package ru.torteza.application;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

import ru.torteza.system.util.EventNotifier;

/**
 * Проверка сенсорного экрана на "залипание": 20 и более нажатий в одну и ту же точку за 10 секунд
 * сообщаются как проблема. Отключается -Dclick-checker=disable.
 */
public class ClickChecker implements Runnable, AWTEventListener {

    private static final int MAX_CLICKS = 20;
    private static final long PERIOD = 10000;

    private final Logger log = Logger.getLogger("gui");

    private int x = -1;
    private int y = -1;
    private int count;
    private long first;

    @Override
    public void run() {
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(60 * 1000);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            // finally removes the listener on an interrupt or any other exit, so presses stop
            // being counted once run ends.
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        }
    }

    @Override
    public synchronized void eventDispatched(AWTEvent event) {
        if (event.getID() != MouseEvent.MOUSE_PRESSED) {
            return;
        }
        MouseEvent me = (MouseEvent) event;
        long now = System.currentTimeMillis();
        // A press at another point, or more than PERIOD ms after the first press of the current
        // run, starts a new count. Because first starts at 0, the very first press always resets.
        if (me.getXOnScreen() != x || me.getYOnScreen() != y || now - first > PERIOD) {
            x = me.getXOnScreen();
            y = me.getYOnScreen();
            first = now;
            count = 0;
        }
        // The equality test fires only on the 20th press. Presses 21 and later stay silent until
        // the count restarts.
        if (++count == MAX_CLICKS) {
            log.error("Залипание сенсорного экрана: " + count + " нажатий в точке " + x + "," + y);
            EventNotifier.notifyProblemOnce("Залипание сенсорного экрана в точке " + x + "," + y);
        }
    }
}
