/*
 * Binds the scenario smart-card handler to the terminal card reader passed in, held in a final
 * field.
 */
package ru.torteza.module.input.advanced.hdw;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler;

/**
 * Смарт-карта в картридере терминала для сценария.
 */
public class SmartCardHandlerImpl implements SmartCardHandler {

    private final CardReader cardReader;

    public SmartCardHandlerImpl(CardReader cardReader) {
        this.cardReader = cardReader;
    }
}
