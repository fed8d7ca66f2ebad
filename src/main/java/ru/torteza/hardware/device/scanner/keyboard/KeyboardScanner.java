/*
 * Turns keyboard input from a barcode scanner into codes by watching every AWT key press in the
 * application. A dispatcher registered in the constructor appends each character-producing key to
 * a 2000-char buffer. On Enter, it hands the buffered text to the listener on the AWT event
 * thread. The buffer index is shared by the dispatcher's calls, setListener and notifyData, and
 * each of them touches it under the instance lock.
 */
package ru.torteza.hardware.device.scanner.keyboard;

import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;

public class KeyboardScanner extends BarcodeScanner {
    private BarcodeScannerListener listener;
    private BarcodeActivityListener activityListener;

    private char[] buffer;
    private int index;
    private Logger log;
    
    public KeyboardScanner(BarcodeScannerOptions options, DeviceInfoListener listener) {

        if (options == null) {
            throw new NullPointerException("Options not specify");
        }

        if (listener == null) {
            throw new NullPointerException("Listener not specify");
        }

        // Registered with the current KeyboardFocusManager, so it sees key events for the whole
        // application rather than one component.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(new LocalKeyEventDispatcher());
        
        this.buffer = new char[2000];
        listener.onDeviceInfo(new DeviceInfo(DeviceType.KeyboardScanner));
        
        log = Logger.getLogger("barcode");
        log.setAdditivity(false);
        log.info("Device type: " + DeviceType.KeyboardScanner);
    }

    @Override
    public synchronized void setListener(BarcodeScannerListener listener) {
        this.listener = listener;
        // Resetting the index discards any characters typed before the new listener was set.
        this.index = 0;
    }

    private synchronized void notifyData() {
        if (listener != null) {
            // The text is taken and the index reset now; delivery happens later on the AWT event thread.
            final String data = new String(buffer, 0, index);
            index = 0;
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    log.debug("Notify: " + data);
                    listener.onData(data);
                }
            });
        }
    }

    /**
     * After 2000 characters without Enter the index wraps to 0 and later characters overwrite the
     * start; for example, after 2001 characters the index is 1 and Enter delivers only the last
     * one.
     */
    private synchronized void addSymbol(char symbol) {
        buffer[index] = symbol;
        index = (index + 1) % 2000;
    }

    @Override
    public void setActivityListener(BarcodeActivityListener activityListener) {
        this.activityListener = activityListener;
    }

    private class LocalKeyEventDispatcher
            implements KeyEventDispatcher {

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            // Only key presses with a known key location count, and each such press, ordinary
            // typing included, fires the activity listener.
            if (e.getKeyLocation() != KeyEvent.KEY_LOCATION_UNKNOWN
                    && e.getID() == KeyEvent.KEY_PRESSED) {
                if (activityListener != null) {
                    activityListener.onScannerActivity();
                }

                // Enter delivers the buffer without adding a character; keys with no character,
                // such as Shift, are skipped.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    notifyData();
                } else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                    addSymbol(e.getKeyChar());
                }
            }
            // Returning false lets the event continue to its normal target, so the application
            // still receives the keystrokes.
            return false;
        }
    }
}
