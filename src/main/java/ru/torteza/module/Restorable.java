package ru.torteza.module;

/**
 * Something the user can come back to (Back button): shows its screen again.
 */
public interface Restorable {

    void restore();
}
