/*
 * Serializable JAXB bean carrying one command's outcome as an integer id, an integer result and a
 * free-text comment, bound field by field.
 */
package ru.torteza.srv.api.command;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Результат выполнения команды сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int result;
    private String comment;

    /**
     * Leaves id and result at 0 and comment null, so a 0 cannot tell an unset field from an
     * explicit zero.
     */
    public CommandResult() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
