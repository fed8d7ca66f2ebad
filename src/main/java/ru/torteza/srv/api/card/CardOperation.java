/*
 * Carries the server's answer to a card sale: a card id string and an int error code. JAXB reads
 * and writes the fields directly.
 */
package ru.torteza.srv.api.card;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Результат продажи карты сервером: идентификатор карты и ошибка.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cid;
    /**
     * A primitive int, so an unset error reads as 0.
     */
    private int error;

    public CardOperation() {
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
