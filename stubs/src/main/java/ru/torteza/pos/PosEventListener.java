/*
 * STAND-IN for the POS terminal library (not in the code): steps of a running job: 1 wait for card, 2 enter PIN, 3 online.
 * See TortezaPos for how a run or a test puts a card in.
 */
package ru.torteza.pos;

public interface PosEventListener {

    void onEvent(int event);
}
