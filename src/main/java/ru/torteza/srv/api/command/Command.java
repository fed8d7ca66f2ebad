/*
 * Holds one server command for the terminal as an id, a numeric type and a data string, bound
 * field by field through JAXB.
 */
package ru.torteza.srv.api.command;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Команда сервера терминалу.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Command implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id and type are primitive ints, so they read as 0 when absent.
     */
    private int id;
    private int type;
    /**
     * Null when the command carries no data.
     */
    private String data;

    public Command() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
