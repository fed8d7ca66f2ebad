/*
 * Defines matching for autocomplete: isMatch tests one element against the typed phrase, and
 * filter then trims the matched elements, with maxItem as the limit.
 */
package ru.torteza.input.model.field.autocomplete;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.InputElement;

/**
 * Правило подбора элементов по введенной части значения.
 */
public interface DataPartial extends Serializable {

    boolean isMatch(String phrase, InputElement verifiable);

    List<InputElement> filter(List<? extends InputElement> elements, String phrase, int maxItem);
}
