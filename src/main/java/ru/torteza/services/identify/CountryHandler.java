/*
 * Bundles a country's number rules, the expected length and the required first digit, with the
 * ordered list of operator identifiers to try. The class only stores these values; it does no
 * checking itself.
 */
package ru.torteza.services.identify;

import java.util.List;

/**
 * Правила номера страны (длина, первая цифра) и цепочка определителей оператора.
 */
public class CountryHandler {

    private final int length;
    private final char prefix;
    private final List<MobileIdentifier> identifiers;

    public CountryHandler(int length, char prefix, List<MobileIdentifier> identifiers) {
        this.length = length;
        this.prefix = prefix;
        this.identifiers = identifiers;
    }

    public int getLength() {
        return length;
    }

    public char getPrefix() {
        return prefix;
    }

    /**
     * The list is returned as passed to the constructor, not copied, so changes to it affect this
     * handler.
     */
    public List<MobileIdentifier> getIdentifiers() {
        return identifiers;
    }
}
