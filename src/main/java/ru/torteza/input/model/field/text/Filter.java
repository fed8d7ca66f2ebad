package ru.torteza.input.model.field.text;

/**
 * Decides whether a typed character may stand at the given position of a field.
 */
public interface Filter {

    public boolean isAllowed(char ch, int position);
}
