/*
 * Carries a map of string form fields together with the int id of the service they belong to, so
 * the details can be checked; JAXB binds both fields directly.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Запрос проверки реквизитов.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> form;
    /**
     * Primitive int, so an id that was never set reads as 0.
     */
    private int idService;

    public VerifyRequest() {
    }

    public Map<String, String> getForm() {
        return form;
    }

    /**
     * Keeps the caller's map itself, not a copy.
     */
    public void setForm(Map<String, String> form) {
        this.form = form;
    }

    public int getIdService() {
        return idService;
    }

    public void setIdService(int idService) {
        this.idService = idService;
    }
}
