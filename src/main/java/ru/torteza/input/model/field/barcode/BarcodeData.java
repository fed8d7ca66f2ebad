/*
 * Carries the elements produced by parsing one barcode. The list is stored and returned as given,
 * not copied.
 */
package ru.torteza.input.model.field.barcode;

import java.util.List;

import ru.torteza.input.model.InputElement;

/**
 * Значения, прочитанные из штрихкода.
 */
public class BarcodeData {

    private final List<InputElement> elements;

    public BarcodeData(List<InputElement> elements) {
        this.elements = elements;
    }

    public List<InputElement> getElements() {
        return elements;
    }
}
