/*
 * Receives hopper state codes: OK, an I/O error or a blocked channel.
 */
package ru.torteza.hardware.device.hopper;

public interface HopperStateListener {

    int OK = 0;
    int ERROR_IO = 2;
    int ERROR_CHANNEL_BLOCKED = 3;

    void onState(int state);

}
