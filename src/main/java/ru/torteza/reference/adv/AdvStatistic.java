package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Запись рекламной статистики: показ баннера или ролика (AppEnvironment.addAdvEvent), копится в
 * очереди и уходит на сервер (advStatistic).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvStatistic")
public class AdvStatistic implements Serializable {

    static final long serialVersionUID = 1L;
    private Integer bannerId;
    private AdvStatisticType type;
    private Date date;

    public AdvStatistic() {
    }

    public AdvStatistic(Integer bannerId, AdvStatisticType type, Date date) {
        this.bannerId = bannerId;
        this.type = type;
        this.date = date;
    }
}
