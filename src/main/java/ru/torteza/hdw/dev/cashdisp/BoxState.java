/*
 * Wraps one int state of a dispenser box, fixed at construction.
 */
package ru.torteza.hdw.dev.cashdisp;

/**
 * Состояние кассеты диспенсера.
 */
public class BoxState {

    private final int state;

    public BoxState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
