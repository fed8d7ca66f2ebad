package ru.torteza.app.state;

/**
 * Told when the display is switched on or off.
 */
public interface DisplayStateListener {
    void onDisplayState(boolean isOn);
}
