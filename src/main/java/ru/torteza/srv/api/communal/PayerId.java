/*
 * Serializable JAXB bean naming one payer by a string id and the integer service it belongs to;
 * instances from PayerResponse can be passed to CommunalInterface.getCalculations.
 */
package ru.torteza.srv.api.communal;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Идентификатор плательщика коммунальных услуг.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PayerId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Primitive int, so an unset service reads as 0.
     */
    private int service;

    public PayerId() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }
}
