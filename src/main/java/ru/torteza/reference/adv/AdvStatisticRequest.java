/*
 * Carries a batch of statistics entries as a JAXB-bound object read by field. It has only a
 * setter, so the array is filled before sending and stored as given.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Пакет записей рекламной статистики для сервера (advStatistic).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvStatisticRequest")
public class AdvStatisticRequest implements Serializable {

    static final long serialVersionUID = 1L;
    private AdvStatistic[] statistics;

    public void setStatistics(AdvStatistic[] statistics) {
        this.statistics = statistics;
    }
}
