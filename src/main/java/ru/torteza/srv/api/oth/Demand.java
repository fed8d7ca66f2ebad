/*
 * Serializable JAXB bean for one service request: an integer id, a short service id and a
 * free-form string payload, sent in batches through ServiceDemand.
 */
package ru.torteza.srv.api.oth;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Запрос услуги (заявка) для сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Demand implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * A short, so service ids must fit in 16 signed bits, up to 32767; casting a larger int, such
     * as 40000, wraps to a negative value.
     */
    private short idService;
    private String data;

    public Demand() {
    }

    /**
     * Fills all three fields; the service argument must already be a short, so int values need a
     * cast.
     */
    public Demand(int id, short idService, String data) {
        this.id = id;
        this.idService = idService;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getIdService() {
        return idService;
    }

    public void setIdService(short idService) {
        this.idService = idService;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
