/*
 * Serializable title and value pair for one totals row, with getters only and no constructor or
 * setters.
 */
package ru.torteza.operation;

import java.io.Serializable;

/**
 * Строка таблицы итогов операции.
 */
public class TableItem implements Serializable {

    static final long serialVersionUID = 1L;
    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
