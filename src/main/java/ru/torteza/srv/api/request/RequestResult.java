/*
 * Serializable JAXB bean for an online request reply; RequestInterface.request returns it.
 */
package ru.torteza.srv.api.request;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Ответ сервера на онлайн-запрос: код ошибки и данные.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so a reply without this element unmarshals as 0.
     */
    private int error;
    /**
     * Null until set; the setter stores the caller's HashMap itself.
     */
    private java.util.HashMap<String, String> data;

    public RequestResult() {
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public java.util.HashMap<String, String> getData() {
        return data;
    }

    public void setData(java.util.HashMap<String, String> data) {
        this.data = data;
    }
}
