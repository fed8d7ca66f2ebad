/*
 * A plain serializable pair of type and value strings, filled through setters; it carries no JAXB
 * annotations and exposes no getters.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

/**
 * Контакт ("тип:значение") из строки контактов справочника (U.parseContacts).
 */
public class Contact implements Serializable {

    static final long serialVersionUID = 1L;
    private String type;
    private String value;

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
