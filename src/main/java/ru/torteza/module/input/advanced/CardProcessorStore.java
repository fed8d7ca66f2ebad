/*
 * Holds one process-wide CardReader and SmartCardProcessor so separate code can share them. Both
 * start null and are replaced only through the setters, which use no synchronization.
 */
package ru.torteza.module.input.advanced;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;

public class CardProcessorStore {
    private CardReader cardReader;
    private SmartCardProcessor processor;

    /**
     * Created eagerly when the class loads. With the private constructor, getInstance always
     * returns this same object.
     */
    private static CardProcessorStore instance = new CardProcessorStore();

    private CardProcessorStore() {
        
    }

    public CardReader getCardReader() {
        return cardReader;
    }

    public void setCardReader(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    public SmartCardProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(SmartCardProcessor processor) {
        this.processor = processor;
    }

    public static CardProcessorStore getInstance() {
        return instance;
    }
}
