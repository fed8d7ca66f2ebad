package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardGoodsResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.api.card.CardCover[] goods;

    public CardGoodsResponse() {
    }

    public ru.torteza.srv.api.card.CardCover[] getGoods() {
        return goods;
    }

    public void setGoods(ru.torteza.srv.api.card.CardCover[] goods) {
        this.goods = goods;
    }
}
