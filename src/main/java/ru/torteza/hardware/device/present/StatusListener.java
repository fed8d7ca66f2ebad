package ru.torteza.hardware.device.present;

/**
 * Callback through which a dispenser reports its current Status.
 */
public interface StatusListener {
    void onStatus(Status status);
}
