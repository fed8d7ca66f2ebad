/*
 * A Filter that accepts every character at every position, so input is never restricted.
 */
package ru.torteza.input.model.field.text;

import java.io.Serializable;

/**
 * Пропускает любой символ.
 */
public class VoidFilter implements Filter, Serializable {

    public static final long serialVersionUID = 0L;

    @Override
    public boolean isAllowed(char ch, int position) {
        return true;
    }
}
