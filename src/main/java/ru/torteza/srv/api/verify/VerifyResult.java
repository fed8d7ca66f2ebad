/*
 * Carries the server's reply to a details check: a result kind, optional data items, a purchase
 * sum, a title and a screen type. Field-level JAXB access binds the private fields directly, so
 * fields without setters are still filled when a reply is unmarshalled.
 */
package ru.torteza.srv.api.verify;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import ru.torteza.cash.Sum;

/**
 * Ответ сервера на проверку реквизитов.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private VerifyResultType resultType;
    private VerifyDataItem[] dataItems;
    private Sum sumPurchase;
    private String title;
    private Integer screenType;

    /**
     * No-argument constructor that JAXB needs to unmarshal a reply; every field starts as null.
     */
    public VerifyResult() {
    }

    /**
     * Sets only the result kind; items, sum, title and screen type stay null.
     */
    public VerifyResult(VerifyResultType resultType) {
        this.resultType = resultType;
    }

    public VerifyResult(VerifyResultType resultType, Sum sumPurchase, String title, VerifyDataItem[] dataItems,
            Integer screenType) {
        this.resultType = resultType;
        this.sumPurchase = sumPurchase;
        this.title = title;
        this.dataItems = dataItems;
        this.screenType = screenType;
    }

    public VerifyResultType getResultType() {
        return resultType;
    }

    public void setResultType(VerifyResultType resultType) {
        this.resultType = resultType;
    }

    public VerifyDataItem[] getDataItems() {
        return dataItems;
    }

    public void setDataItems(VerifyDataItem[] dataItems) {
        this.dataItems = dataItems;
    }

    public Sum getSumPurchase() {
        return sumPurchase;
    }

    public String getTitle() {
        return title;
    }

    public Integer getScreenType() {
        return screenType;
    }
}
