/*
 * Serializable JAXB bean recording one jam: when it happened and a comment.
 */
package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Сведения о замятии купюры.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JammInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null after default construction, since no constructor takes a date.
     */
    private Date date;
    private String comment;

    public JammInfo() {
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
