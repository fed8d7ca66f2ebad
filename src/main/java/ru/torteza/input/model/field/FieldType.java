package ru.torteza.input.model.field;

/**
 * Вид поля ввода.
 */
public enum FieldType {
    Letter, Numeric, Selector, Date, Set, Info, CheckBox, Placeholder
}
