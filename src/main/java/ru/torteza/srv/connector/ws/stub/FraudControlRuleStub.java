/*
 * Fraud-control rule for transport, made of the FraudControlRule fields plus a numeric id that
 * JAXB binds through field access.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import ru.torteza.reference.fraud.FraudControlRule;

/**
 * Правило контроля fraud-платежей (поля правила и его номер).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FraudControlRuleStub extends FraudControlRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so an id that was never set travels as 0 instead of being omitted.
     */
    private int id;

    public FraudControlRuleStub() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
