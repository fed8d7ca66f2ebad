/*
 * Holds one key/value string pair of server data and is bound to XML field by field through JAXB.
 */
package ru.torteza.srv;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Данные, которые сервер вернул вместе с результатом платежа (ключ и значение).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataItem implements Serializable {

    /**
     * Fixed serialization version for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both fields may stay null; nothing here checks them.
     */
    private String key;
    private String value;

    public DataItem() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
