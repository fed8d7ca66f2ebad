package ru.torteza.input.model.advanced;

/**
 * Где открыть ссылку: в окне терминала или во внешнем браузере.
 */
public enum OpenUrlTarget {
    SELF, EXTERNAL
}
