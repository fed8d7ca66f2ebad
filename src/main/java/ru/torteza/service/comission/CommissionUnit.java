/*
 * Binds one cash unit value to a fixed commission rate for XML exchange through JAXB field access,
 * the unit as the cu attribute and the rate as a fixed element.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * Компонента комиссии по отдельным номиналам купюр
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommissionUnit")
public class CommissionUnit implements Serializable {
    /**
     * Номинал купюры
     */
    @XmlAttribute(name="cu")
    private int cashUnit;
    
    /**
     * Ставка комиссии
     */
    @XmlElement(name="fixed")
    private Sum fixedValue;

    /**
     * Конструктор по-умолчанию
     */
    public CommissionUnit() {
    }
    /**
     * Конструктор
     * @param cashUnit Номинал купюры
     * @param percentValue не используется
     * @param fixedValue Ставка комиссии
     */
    public CommissionUnit(int cashUnit, double percentValue, Sum fixedValue) {
        // The percent argument is dropped, so a unit carries only its cash unit and fixed rate,
        // and its XML form has no percent either.
        this.cashUnit = cashUnit;
        this.fixedValue = fixedValue;
    }

    public int getCashUnit() {
        return cashUnit;
    }

    public void setCashUnit(int cashUnit) {
        this.cashUnit = cashUnit;
    }

    public Sum getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(Sum fixedValue) {
        this.fixedValue = fixedValue;
    }

    /**
     * Only the cash unit and fixed rate are printed; equals and hashCode are not overridden, so
     * set membership uses object identity.
     */
    @Override
    public String toString() {
        return "CommissionUnit{" + "cashUnit=" + cashUnit + ", fixedValue=" + fixedValue + '}';
    }
    
    
    
}
