/*
 * JAXB-bound reply for one operation of a batch; with field access the three int fields are bound
 * directly, so an absent element leaves its field at 0, which for error is the accepted code.
 */
package ru.torteza.operation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Ответ сервера на одну операцию пакета: номер чека, номер операции и код ошибки (0 - принята).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationState")
public class OperationState implements Serializable {

    static final long serialVersionUID = 1L;
    private int check;
    private int idOperation;
    private int error;

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public int getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(int idOperation) {
        this.idOperation = idOperation;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "OperationState[check=" + check + ", idOperation=" + idOperation + ", error=" + error + "]";
    }
}
