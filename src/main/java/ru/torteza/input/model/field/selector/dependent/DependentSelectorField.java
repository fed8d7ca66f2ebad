package ru.torteza.input.model.field.selector.dependent;

import ru.torteza.input.model.field.selector.SelectorField;

/**
 * Селектор, пункты которого зависят от данных, введенных раньше (хранилище читает их при init).
 */
public class DependentSelectorField extends SelectorField {

    public static final long serialVersionUID = 0L;
}
