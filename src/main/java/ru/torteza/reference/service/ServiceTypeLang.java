/*
 * Stores the name and invitation text of a service category in one language. It carries no JAXB
 * annotations, is built with either constructor, and only the name can be read.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

/**
 * Названия категории услуг на одном языке.
 */
public class ServiceTypeLang implements Serializable {

    static final long serialVersionUID = 1L;
    private String lang;
    private String name;
    private String invitation;

    public ServiceTypeLang() {
    }

    public ServiceTypeLang(String lang, String name, String invitation) {
        this.lang = lang;
        this.name = name;
        this.invitation = invitation;
    }

    public String getName() {
        return name;
    }
}
