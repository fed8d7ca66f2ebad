/*
 * Serializable JAXB bean for a payer lookup reply: an integer error code and an array of PayerId
 * matches.
 */
package ru.torteza.srv.api.communal;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Ответ сервера на поиск плательщика.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PayerResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int error;
    /**
     * Null until set, so iterating needs a null check; the setter keeps the caller's array rather
     * than a copy.
     */
    private PayerId[] payers;

    public PayerResponse() {
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public PayerId[] getPayers() {
        return payers;
    }

    public void setPayers(PayerId[] payers) {
        this.payers = payers;
    }
}
