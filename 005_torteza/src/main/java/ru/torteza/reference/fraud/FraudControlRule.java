package ru.torteza.reference.fraud;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Правило контроля мошенничества, привязанное к операции.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FraudControlRule")
public class FraudControlRule implements Serializable {

    static final long serialVersionUID = 1L;
    private int rejectKol;
    private int minNominalNote;
    private int timeout;
    private boolean optionalSuccess;
    private int sendTimeout;

    public int getRejectKol() {
        return rejectKol;
    }

    public int getMinNominalNote() {
        return minNominalNote;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isOptionalSuccess() {
        return optionalSuccess;
    }

    public int getSendTimeout() {
        return sendTimeout;
    }
}
