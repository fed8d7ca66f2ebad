/*
 * STAND-IN for the POS terminal library (not in the code): the error of handing a job to the terminal.
 * See TortezaPos for how a run or a test puts a card in.
 */
package ru.torteza.pos;

public class TortezaPosException extends Exception {

    public TortezaPosException(String message) {
        super(message);
    }
}
