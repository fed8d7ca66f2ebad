package ru.torteza.service.comission;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Тип комиссии
 */
@XmlEnum
public enum CommissionType {
    /**
     * Прямая
     */
    @XmlEnumValue("Direct") Direct,
    /**
     * Обратная
     */
    @XmlEnumValue("Inverse") Inverce;
}
