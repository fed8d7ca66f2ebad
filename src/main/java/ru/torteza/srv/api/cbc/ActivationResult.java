/*
 * Carries a cash-back card activation answer: a result type, an operation id and the remaining
 * Sum. The no-argument constructor serves JAXB and deserialization, and the three-argument one
 * fills every field at once.
 */
package ru.torteza.srv.api.cbc;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Ответ сервера на активацию cash-back карты.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Despite its name, this field also holds the success value, ActivationResultType.Ok.
     */
    private ActivationResultType error;
    /**
     * An int, so it is 0 when it is not set.
     */
    private int idOperation;
    /**
     * Null until it is set.
     */
    private Sum rest;

    public ActivationResult() {
    }

    public ActivationResult(ActivationResultType error, int idOperation, Sum rest) {
        this.error = error;
        this.idOperation = idOperation;
        this.rest = rest;
    }

    public ActivationResultType getError() {
        return error;
    }

    public void setError(ActivationResultType error) {
        this.error = error;
    }

    public int getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(int idOperation) {
        this.idOperation = idOperation;
    }

    public Sum getRest() {
        return rest;
    }

    public void setRest(Sum rest) {
        this.rest = rest;
    }
}
