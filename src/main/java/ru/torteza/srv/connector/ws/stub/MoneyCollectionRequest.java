/*
 * SOAP request body sending an array of money collections. MoneyCollectionResponse is filled with
 * the same MoneyCollectionStub type, so a change to that type affects both directions.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MoneyCollectionRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private MoneyCollectionStub[] moneyCollections;

    public MoneyCollectionRequest() {
    }

    public MoneyCollectionStub[] getMoneyCollections() {
        return moneyCollections;
    }

    public void setMoneyCollections(MoneyCollectionStub[] moneyCollections) {
        this.moneyCollections = moneyCollections;
    }
}
