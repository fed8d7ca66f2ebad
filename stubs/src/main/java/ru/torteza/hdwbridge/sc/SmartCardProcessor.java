/*
 * STAND-IN for the hardware bridge library (not in the code): the smart-card processor that tops
 * up the purse of the card in the reader. It keeps each card's purse in memory: process() adds
 * the operation's sum to it, keeps the written parameters and answers the card number and the new
 * purse balance as payment data.
 * A card gets into the reader by the setting -Dsmartcard.stub.card=<number>:<purse in minor units>
 * or, in a test, by SmartCardProcessor.insertCard(number, purse) / removeCard(). Without a card,
 * process() fails with HardwareException.
 * The advanced input module loads a processor by class name, ru.torteza.smartcard.<handler>.
 * CardProcessor; ru.torteza.smartcard.stub.CardProcessor is this one (handler "stub").
 */
package ru.torteza.hdwbridge.sc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;

public class SmartCardProcessor {

    private static String card;
    private static final Map<String, Long> purses = new HashMap<String, Long>();
    private static final Map<String, Map<String, String>> written = new HashMap<String, Map<String, String>>();

    public static synchronized void insertCard(String number, long purse) {
        card = number;
        purses.put(number, purse);
    }

    public static synchronized void removeCard() {
        card = null;
    }

    public static synchronized long getPurse(String number) {
        Long p = purses.get(number);
        return p == null ? 0 : p;
    }

    private static synchronized String currentCard() {
        if (card == null) {
            String s = System.getProperty("smartcard.stub.card");
            if (s != null) {
                String[] p = s.split(":");
                card = p[0];
                if (!purses.containsKey(card)) {
                    purses.put(card, p.length > 1 ? Long.parseLong(p[1]) : 0L);
                }
            }
        }
        return card;
    }

    public Data process(CardReader reader, CardOperation operation) throws HardwareException {
        String number = currentCard();
        if (number == null) {
            throw new HardwareException("No card in the reader");
        }
        long purse;
        synchronized (SmartCardProcessor.class) {
            purse = getPurse(number) + operation.getSum();
            purses.put(number, purse);
            written.put(number, operation.getParams());
        }
        List<InputElement> elements = new ArrayList<InputElement>();
        elements.add(new InputElement("card-number", "card-number", number));
        elements.add(new InputElement("card-balance", "card-balance", String.valueOf(purse)));
        return new Data(elements);
    }
}
