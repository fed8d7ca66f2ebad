/*
 * Checks whether a field value is acceptable; implementations must be serializable.
 */
package ru.torteza.input.model.field.text;

import java.io.Serializable;

/**
 * Проверка значения поля.
 */
public interface Validator extends Serializable {

    public boolean validate(String value);
}
