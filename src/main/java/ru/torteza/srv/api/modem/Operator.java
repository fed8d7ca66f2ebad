/*
 * Serializable JAXB bean naming a modem's network operator by integer id and display name;
 * ModemState holds one.
 */
package ru.torteza.srv.api.modem;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Оператор связи модема.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Operator implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public Operator() {
    }

    /**
     * Sets both fields at once; the no-argument form leaves id at 0 and name null.
     */
    public Operator(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
