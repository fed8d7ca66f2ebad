/*
 * Serializable JAXB bean for a payer's calculation reply: an integer error code, a service group
 * name and a string-to-string data map.
 */
package ru.torteza.srv.api.communal;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Начисления плательщика.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Calculation implements Serializable {

    private static final long serialVersionUID = 1L;

    private int error;
    private String serviceGroup;
    /**
     * Typed as the concrete HashMap rather than Map, so setters accept only that class; the setter
     * keeps the given reference without copying it.
     */
    private java.util.HashMap<String, String> data;

    /**
     * Leaves error at 0 and both references null.
     */
    public Calculation() {
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    public java.util.HashMap<String, String> getData() {
        return data;
    }

    public void setData(java.util.HashMap<String, String> data) {
        this.data = data;
    }
}
