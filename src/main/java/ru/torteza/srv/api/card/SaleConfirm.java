/*
 * Pairs an operation with the server's card-sale result so both can be queued and sent later. The
 * no-argument constructor is there for JAXB and deserialization, and the two-argument one fills
 * both fields at once.
 */
package ru.torteza.srv.api.card;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.operation.Operation;

/**
 * Подтверждение продажи карты для отправки через очередь.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SaleConfirm implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Bound through JAXB field access, so the Operation type must be bindable as well.
     */
    private Operation operation;
    private CardOperation cardOperation;

    public SaleConfirm() {
    }

    /**
     * Stores the references as given; nothing is copied or checked for null.
     */
    public SaleConfirm(Operation operation, CardOperation cardOperation) {
        this.operation = operation;
        this.cardOperation = cardOperation;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public CardOperation getCardOperation() {
        return cardOperation;
    }

    public void setCardOperation(CardOperation cardOperation) {
        this.cardOperation = cardOperation;
    }
}
