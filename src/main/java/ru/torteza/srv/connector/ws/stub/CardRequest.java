package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Запрос продажи карты.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private OperationStub operation;
    private ru.torteza.srv.api.card.CardCover cardCover;

    public CardRequest() {
    }

    public CardRequest(OperationStub operation, ru.torteza.srv.api.card.CardCover cardCover) {
        this.operation = operation;
        this.cardCover = cardCover;
    }

    public OperationStub getOperation() {
        return operation;
    }

    public void setOperation(OperationStub operation) {
        this.operation = operation;
    }

    public ru.torteza.srv.api.card.CardCover getCardCover() {
        return cardCover;
    }

    public void setCardCover(ru.torteza.srv.api.card.CardCover cardCover) {
        this.cardCover = cardCover;
    }
}
