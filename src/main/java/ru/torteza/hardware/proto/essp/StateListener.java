/*
 * Callbacks fired by StateHandler.process, one per decoded state code; each channel or code
 * argument is the byte that follows its state code.
 */
package ru.torteza.hardware.proto.essp;

public interface StateListener {

    void onSlaveReset();

    void onRead(int channel);

    void onCredit(int channel);

    void onRejecting();

    void onRejected();

    void onStacking();

    void onStacked();

    void onSafeJam();

    void onUnsafeJam();

    void onDisabled();

    void onFraudAttempt(int code);

    void onStackerFull();

    void onNoteClearedFront(int channel);

    void onNoteClearedBox(int channel);

    void onBoxRemoved();

    void onBoxReplaced();

    void onUnknownState(int state);
}
