/*
 * Told which numbered area of the lock screen was pressed.
 */
package ru.torteza.gui.screen.popup.lock;

public interface LockScreenListener {

    public void onAreaClick(LockScreenClick click);
}
