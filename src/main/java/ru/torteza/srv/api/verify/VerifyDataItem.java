/*
 * Serializable JAXB bean for one field of a verification reply: a key and a value, each with a
 * display title, optional flags and an ArgumentType direction of In, Out or InOut.
 */
package ru.torteza.srv.api.verify;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Поле данных из ответа на проверку; type говорит, входное ли оно.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String keyTitle;
    private String value;
    private String valueTitle;
    /**
     * Boxed Integer, unlike the int flags elsewhere, so null can mean no flags; unboxing a null
     * value throws NullPointerException.
     */
    private Integer flags;
    /**
     * Null until set, so it is none of In, Out or InOut, and comparing it with any constant gives
     * false.
     */
    private ArgumentType type;

    /**
     * Leaves every field null.
     */
    public VerifyDataItem() {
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

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public ArgumentType getType() {
        return type;
    }

    public void setType(ArgumentType type) {
        this.type = type;
    }
}
