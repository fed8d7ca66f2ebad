/*
 * Carries one online request to a provider as a map of string form fields plus an int sid, with
 * both fields bound directly by JAXB.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Онлайн-запрос к провайдеру.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestStub implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The map is stored and returned as is, so later changes by the caller show up in this
     * request.
     */
    private Map<String, String> form;
    private int sid;

    public RequestStub() {
    }

    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(Map<String, String> form) {
        this.form = form;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }
}
