/*
 * STAND-IN for the POS terminal library (not in the code): breaks the running job.
 * See TortezaPos for how a run or a test puts a card in.
 */
package ru.torteza.pos;

public interface BreakOperationModule {

    void breakOperation();
}
