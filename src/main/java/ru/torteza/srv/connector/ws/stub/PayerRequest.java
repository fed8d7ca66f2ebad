/*
 * Payer search request holding a String-to-String form map and an int s, both bound by JAXB field
 * access.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Поиск плательщика.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PayerRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> form;
    /**
     * s is a primitive int, so it defaults to 0 and is always marshalled.
     */
    private int s;

    public PayerRequest() {
    }

    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(Map<String, String> form) {
        this.form = form;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }
}
