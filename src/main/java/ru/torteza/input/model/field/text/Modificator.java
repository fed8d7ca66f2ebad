package ru.torteza.input.model.field.text;

import java.io.Serializable;

/**
 * Преобразует введенное значение перед передачей в данные.
 */
public interface Modificator extends Serializable {

    public String modify(String value);
}
