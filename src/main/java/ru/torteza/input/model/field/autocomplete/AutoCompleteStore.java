/*
 * Holds the dictionary behind an autocomplete field and answers lookups against it. Matching
 * happens in two stages: the DataPartial rule first tests each element on its own, then narrows
 * the matched list using the phrase and the item limit.
 */
package ru.torteza.input.model.field.autocomplete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.InputElement;

/**
 * Словарь поля с автодополнением: элементы, правило подбора и значение по умолчанию.
 */
public class AutoCompleteStore implements Serializable {

    public static final long serialVersionUID = 0L;

    private final List<InputElement> elements;
    private final DataPartial partial;
    private final String defaultValue;

    public AutoCompleteStore(List<InputElement> elements, DataPartial partial, String defaultValue) {
        // Null arguments are replaced by an empty list and a NoneDataPartial, so the lookup
        // methods always have a list and a rule to work with.
        this.elements = elements != null ? elements : new ArrayList<InputElement>();
        this.partial = partial != null ? partial : new NoneDataPartial();
        this.defaultValue = defaultValue;
    }

    /**
     * Элемент со значением по умолчанию, или null.
     */
    public InputElement getDefaultElement() {
        if (defaultValue != null) {
            // Scans in list order and returns the first element whose value equals defaultValue,
            // so a later duplicate is never returned.
            for (InputElement ie : elements) {
                if (defaultValue.equals(ie.getValue())) {
                    return ie;
                }
            }
        }
        return null;
    }

    /**
     * Подходящие к фразе элементы, отобранные правилом; список можно менять.
     */
    public List<InputElement> getElements(String phrase, int maxItems) {
        List<InputElement> matched = new ArrayList<InputElement>();
        for (InputElement ie : elements) {
            if (partial.isMatch(phrase, ie)) {
                matched.add(ie);
            }
        }
        // The rule's result is copied into a new list, so callers can change what they get without
        // touching the dictionary.
        return new ArrayList<InputElement>(partial.filter(matched, phrase, maxItems));
    }
}
