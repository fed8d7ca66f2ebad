/*
 * Serializable JAXB bean for an operation search reply: an integer error code and the matches as
 * strings.
 */
package ru.torteza.srv.api.oth;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Найденные сервером платежи.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FindOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int error;
    /**
     * Null until set; each element is a plain string with no structure imposed here.
     */
    private String[] operations;

    public FindOperationResult() {
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String[] getOperations() {
        return operations;
    }

    public void setOperations(String[] operations) {
        this.operations = operations;
    }
}
