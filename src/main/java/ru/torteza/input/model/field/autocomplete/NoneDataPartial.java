/*
 * Matches typed phrases against input elements for autocomplete, ignoring case. isMatch looks for
 * the phrase anywhere in the element's title, then in its alternatives. filter returns either the
 * whole list or only the elements whose title starts with the phrase, depending on how many there
 * are compared with maxItem.
 */
package ru.torteza.input.model.field.autocomplete;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.InputElement;

/**
 * Совпадение введенного значения ищется в заголовке значения и в его альтернативах
 * 
 */
public class NoneDataPartial implements DataPartial {
	static final long serialVersionUID = 0;
    @Override
    public boolean isMatch(String phrase, InputElement verifiable) {
        // Both sides are lowercased, so "Ab" is found in "cab". The alternatives are searched only
        // when the title fails, and the loop stops at the first hit.
        boolean result = verifiable.getValueTitle().toLowerCase().contains(phrase.toLowerCase());
        if (!result) {
            for (String verif : verifiable.getAlternatives()) {
                result = verif.toLowerCase().contains(phrase.toLowerCase());
                if (result) {
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public List<InputElement> filter(List<? extends InputElement> elements, String phrase, int maxItem) {
        List<InputElement> result = new LinkedList<>();
        // A list short enough to show is returned unfiltered and as the same instance, not a copy.
        if (elements.size() <= maxItem) {
            result = (List<InputElement>) elements;
        } else {
            // A first pass only counts prefix matches, so the result list is filled only when it
            // will fit.
            long count =0;
            for(InputElement ie:elements){
                if(startWithPhrase(ie,phrase)){
                    count++;
                }
            }
            // Example: maxItem 10 and 50 elements; if 7 titles start with "ab", those 7 are
            // returned; if 12 do, the result is empty.
            if (count <= maxItem) {
                for (InputElement ie : elements) {
                    if (startWithPhrase(ie, phrase)) {
                        result.add(ie);
                    }
                }
            }

        }
        return result;
    }

    private boolean startWithPhrase(InputElement ie, String phrase) {
        return ie.getValueTitle().toLowerCase().startsWith(phrase.toLowerCase());
    }
}
