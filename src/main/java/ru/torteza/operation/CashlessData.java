/*
 * Carries the details of one cashless card payment (card number, client, terminal, transmission
 * and local times, system transaction, retrieval reference number, authorization response and
 * currency) for Java serialization and JAXB XML binding. FIELD access makes JAXB read and write
 * the private fields directly, so only currency has a setter.
 */
package ru.torteza.operation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "CashlessData")
public class CashlessData implements Serializable{

// Package-private; it still fixes the serialized form's version.
static final long serialVersionUID = 1L;
    // Each field annotated here is written as an XML attribute under the given name rather than as
    // a child element.
    @XmlAttribute (name = "cardNumber")
    private String cardNumber;
    @XmlAttribute (name = "client")
    private String client;
    @XmlAttribute (name = "terminal")
    private String terminal;
    @XmlAttribute (name = "dateTimeTransmission")
    private String dateTimeTransmission;
    @XmlAttribute (name = "systemTransaction")
    private String systemTransaction;
    @XmlAttribute (name = "dateTimeLocalTransaction")
    private String dateTimeLocalTransaction;
    @XmlAttribute (name = "retrRefNumber")
    private String retrRefNumber;
    @XmlAttribute (name = "authIdentResponse")
    private String authIdentResponse;
    // Has no XmlAttribute, so under FIELD access JAXB maps it as a child element, unlike the other
    // fields.
    private String currency;

    // JAXB needs this no-arg constructor to create the object before filling fields while
    // unmarshalling.
    public CashlessData() {
    }

    public CashlessData(String cardNumber, String client, String terminal, String dateTimeTransmission,
            String systemTransaction, String dateTimeLocalTransaction, String retrRefNumber, String authIdentResponse) {
        // Delegates to the full constructor with a null currency.
        this(cardNumber, client, terminal, dateTimeTransmission, systemTransaction, dateTimeLocalTransaction, retrRefNumber, authIdentResponse, null);
    }

    public CashlessData(String cardNumber, String client, String terminal, String dateTimeTransmission,
            String systemTransaction, String dateTimeLocalTransaction, String retrRefNumber, String authIdentResponse, String currency) {
        this.cardNumber = cardNumber;
        this.client = client;
        this.terminal = terminal;
        this.dateTimeTransmission = dateTimeTransmission;
        this.systemTransaction = systemTransaction;
        this.dateTimeLocalTransaction = dateTimeLocalTransaction;
        this.retrRefNumber = retrRefNumber;
        this.authIdentResponse = authIdentResponse;
        this.currency= currency;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getClient() {
        return client;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getDateTimeTransmission() {
        return dateTimeTransmission;
    }

    public String getSystemTransaction() {
        return systemTransaction;
    }

    public String getDateTimeLocalTransaction() {
        return dateTimeLocalTransaction;
    }

    public String getRetrRefNumber() {
        return retrRefNumber;
    }

    public String getAuthIdentResponse() {
        return authIdentResponse;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency= currency;
    }

    @Override
    public String toString() {
        return "CashlessData{" + "cardNumber=" + cardNumber + ", client=" + client + ", terminal=" + terminal + ", dateTimeTransmission=" + dateTimeTransmission + ", systemTransaction=" + systemTransaction + ", dateTimeLocalTransaction=" + dateTimeLocalTransaction + ", retrRefNumber=" + retrRefNumber + ", authIdentResponse=" + authIdentResponse + ", currency=" + currency + '}';
    }



}
