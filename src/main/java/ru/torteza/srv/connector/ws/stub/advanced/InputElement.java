/*
 * Describes one field of provider data: a key and a value, each with its own title string, an
 * originalValue kept beside the value, and optional Integer flags.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Поле данных.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InputElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All five string fields are stored without checks, so any of them may be null or empty.
     */
    private String key;
    private String keyTitle;
    private String value;
    private String valueTitle;
    /**
     * originalValue is held apart from value; nothing here keeps the two in sync.
     */
    private String originalValue;
    /**
     * Boxed Integer, so null means "no flags given" rather than 0.
     */
    private Integer flags;

    public InputElement() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyTitle() {
        return keyTitle;
    }

    public void setKeyTitle(String keyTitle) {
        this.keyTitle = keyTitle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueTitle() {
        return valueTitle;
    }

    public void setValueTitle(String valueTitle) {
        this.valueTitle = valueTitle;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }
}
