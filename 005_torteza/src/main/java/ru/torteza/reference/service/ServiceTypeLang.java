package ru.torteza.reference.service;

import java.io.Serializable;

/**
 * Названия категории услуг на одном языке.
 */
public class ServiceTypeLang implements Serializable {

    static final long serialVersionUID = 1L;
    private String name;

    public String getName() {
        return name;
    }
}
