/*
 * Binds the scenario card-reader handler to one terminal card reader and one card-state listener,
 * both supplied by the caller and held in final fields.
 */
package ru.torteza.module.input.advanced.hdw;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderHandler;

/**
 * Картридер терминала для сценария; состояния карты уходят слушателю модуля.
 */
public class CardReaderHandlerImpl implements CardReaderHandler {

    private final CardReader cardReader;
    private final CardStateListener listener;

    public CardReaderHandlerImpl(CardReader cardReader, CardStateListener listener) {
        this.cardReader = cardReader;
        this.listener = listener;
    }
}
