package ru.torteza.reference.fraud;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Правило контроля мошенничества для услуги serviceId: число отказов купюр (не ниже minNominalNote),
 * после которого платеж мошеннический, блокировка на timeout секунд; такой платеж уходит на сервер
 * не раньше чем через sendTimeout секунд.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FraudControlRule")
public class FraudControlRule implements Serializable {

    static final long serialVersionUID = 1L;
    private int serviceId;
    private int rejectKol;
    private int minNominalNote;
    private int timeout;
    private boolean optionalSuccess;
    private int sendTimeout;

    public FraudControlRule() {
    }

    public FraudControlRule(int serviceId, int rejectKol, int minNominalNote, int timeout, boolean optionalSuccess,
            int sendTimeout) {
        this.serviceId = serviceId;
        this.rejectKol = rejectKol;
        this.minNominalNote = minNominalNote;
        this.timeout = timeout;
        this.optionalSuccess = optionalSuccess;
        this.sendTimeout = sendTimeout;
    }

    public int getServiceId() {
        return serviceId;
    }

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
