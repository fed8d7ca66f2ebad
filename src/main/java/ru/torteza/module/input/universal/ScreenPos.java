/*
 * Pairs a screen sequence with an integer index, both set once by the constructor with no range
 * check and read back through getters; toString prints both fields.
 */
package ru.torteza.module.input.universal;

import ru.torteza.input.model.field.ScreenSequence;

public class ScreenPos {
    private ScreenSequence sequence;
    private int index;

    public ScreenPos(ScreenSequence sequence, int index) {
        this.sequence = sequence;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public ScreenSequence getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "ScreenPos{" +
                "sequence=" + sequence +
                ", index=" + index +
                '}';
    }
}
