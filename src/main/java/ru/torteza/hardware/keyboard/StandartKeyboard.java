/*
 * Forwards global AWT key releases to an ExtKeyboardKeyListener, whichever component has focus.
 * The constructor registers a dispatcher with the current KeyboardFocusManager. getFocus stores
 * the listener and turns forwarding on, and disable turns it off but keeps the listener. The
 * dispatcher thread and the caller share the two volatile fields.
 */
package ru.torteza.hardware.keyboard;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import ru.torteza.hdw.dev.keyboard.ControlKey;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.hdw.dev.keyboard.ExtKeyboardKeyListener;

public class StandartKeyboard extends ExtKeyboard {

    public StandartKeyboard() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                new KeyEventDispatcher() {
                    public boolean dispatchKeyEvent(KeyEvent e) {
                        // Only KEY_RELEASED is handled; pressed and typed events return false and
                        // continue through normal AWT delivery.
                        if (e.getID() != KeyEvent.KEY_RELEASED)
                            return false;

                        if (!enable)
                            return false;
                        // Reads the volatile field once, so the null check and the calls below use
                        // the same listener even if getFocus replaces it meanwhile.
                        ExtKeyboardKeyListener kl = ekkl;
                        if (kl == null)
                            return false;

                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            kl.pressKey(ControlKey.Enter);
                        } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                            kl.pressKey(ControlKey.Correction);
                        } else {
                            // Action keys and the listed modifier and editing keys are dropped;
                            // any other release is forwarded as its character.
                            if (!e.isActionKey())
                                if(e.getKeyCode() != KeyEvent.VK_SHIFT)
                                if(e.getKeyCode() != KeyEvent.VK_CONTROL)
                                if(e.getKeyCode() != KeyEvent.VK_ESCAPE)
                                if(e.getKeyCode() != KeyEvent.VK_DELETE)
                                if(e.getKeyCode() != KeyEvent.VK_ALT)
                                if(e.getKeyCode() != KeyEvent.VK_ALT_GRAPH)
                                kl.pressKey(e.getKeyChar());

                        }
                        // True tells the focus manager the event is handled, so no release seen
                        // while enabled with a listener goes further, dropped keys included.
                        return true;
                    }
                }
        );
    }

    private volatile ExtKeyboardKeyListener ekkl;
    private volatile boolean enable;

    public int getFocus(ExtKeyboardKeyListener el) {
        // The listener is written before enable, so a dispatcher that sees enable as true also
        // sees this listener.
        ekkl = el;
        enable = true;
        return 0;
    }

    public int disable() {
        enable = false;
        return 0;
    }
}
