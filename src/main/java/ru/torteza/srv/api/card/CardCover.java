/*
 * Describes a purchasable card with an id, a name and a nominal Sum. JAXB binds the fields
 * directly, and the empty constructor allows unmarshalling.
 */
package ru.torteza.srv.api.card;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Карта (товар), которую можно оплатить в терминале.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardCover implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until it is set, since this is a primitive int.
     */
    private int id;
    private String name;
    /**
     * Null until it is set.
     */
    private Sum nominal;

    public CardCover() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Sum getNominal() {
        return nominal;
    }

    public void setNominal(Sum nominal) {
        this.nominal = nominal;
    }
}
