/*
 * Read-only holder of one receipt advertisement, filled from the XML attributes id, weight,
 * service and content through field access, or restored by deserialization; code reads it only
 * through getters.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Рекламное сообщение для чека. Без услуги (idService == null) подходит к любой услуге; вес
 * задает частоту выбора.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckAdv")
public class CheckAdv implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "weight")
    private int weight;
    /**
     * Integer rather than int, so an absent service attribute stays null instead of 0.
     */
    @XmlAttribute(name = "service")
    private Integer idService;
    @XmlAttribute(name = "content")
    private String content;

    public int getId() {
        return id;
    }

    public int getWeight() {
        return weight;
    }

    public Integer getIdService() {
        return idService;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Content is left out of the text form.
        return "CheckAdv[id=" + id + ", weight=" + weight + ", service=" + idService + "]";
    }
}
