package ru.torteza.reference.adv;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Бонус (акция) из справочников, передается модулям в окружении платежа.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bonus")
public class Bonus implements Serializable {

    static final long serialVersionUID = 1L;
}
