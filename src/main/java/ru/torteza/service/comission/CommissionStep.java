/*
 * Describes one step of a commission schedule: a threshold sum with percent and fixed parts,
 * optional min and max, and optional conditions on days, a time window and a payment source. Its
 * natural ordering lets Commission keep steps in a TreeSet, sorted by source, then sum, then the
 * optional conditions. Setters check sum and percent, but JAXB field access fills fields without
 * calling them, so unmarshalled steps skip those checks.
 */
package ru.torteza.service.comission;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * Ступень комиссии
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommissionStep")
public class CommissionStep implements java.lang.Comparable<CommissionStep>, Serializable {

    static final long serialVersionUID = -1441817480015978272L;

    @XmlElement(name = "sum")
    private Sum sum;

    @XmlAttribute(name = "percent")
    private double percentValue;

    @XmlElement(name = "fixed")
    private Sum fixedValue;

    @XmlElement(name = "min")
    private Sum min;

    @XmlElement(name = "max")
    private Sum max;

    @XmlAttribute(name = "from")
    private Date fromTime;

    @XmlAttribute(name = "to")
    private Date toTime;

    @XmlAttribute(name = "days")
    private Integer days;

    @XmlAttribute(name = "pSource")
    private String paymentSource;

    public CommissionStep() {
    }

    /**
     * Goes through the setters, so a null sum or an out-of-range percent throws here as well.
     */
    public CommissionStep(Sum sum, double dpercent, Sum fixed) {
        setSum(sum);
        setPercentValue(dpercent);
        setFixedValue(fixed);
    }

    public Sum getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(Sum fixedValue) {
        this.fixedValue = fixedValue;
    }

    public double getPercentValue() {
        return percentValue;
    }

    public void setPercentValue(double percentValue) {
        // Accepted range is 0 inclusive to 100 exclusive: 0 and 99.5 pass, 100 and -1 throw.
        if (percentValue < 0 || percentValue >= 100) {
            throw new IllegalArgumentException("Неверное значение % комиссии");
        } else {
            this.percentValue = percentValue;
        }
    }

    public Sum getSum() {
        return sum;
    }

    public Sum getMax() {
        return max;
    }

    public void setMax(Sum max) {
        this.max = max;
    }

    public Sum getMin() {
        return min;
    }

    public void setMin(Sum min) {
        this.min = min;
    }

    public Date getFromTime() {
        return fromTime;
    }

    public void setFromTime(Date fromTime) {
        this.fromTime = fromTime;
    }

    public Date getToTime() {
        return toTime;
    }

    public void setToTime(Date toTime) {
        this.toTime = toTime;
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public String getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentSource(String paymentSource) {
        this.paymentSource = paymentSource;
    }

    public void setSum(Sum sum) {
        // compareTo dereferences sum whenever sources do not decide the order, so a step needs a
        // non-null sum to be sorted.
        if (sum == null) {
            throw new IllegalArgumentException("Сумма степа не может быть нулевой");
        }
        this.sum = sum;
    }

    /**
     * Payment source decides first only when both sides have one and they differ, compared as
     * strings, so a BANKCARD step sorts before a CASH step whatever the sums; otherwise Sum
     * ordering decides.
     */
    @Override
    public int compareTo(CommissionStep commissionStep)  {
        int compare = 0;
        if(paymentSource !=null && commissionStep.getPaymentSource()!=null && !paymentSource.equals(commissionStep.getPaymentSource())){
            compare = paymentSource.compareTo(commissionStep.getPaymentSource());
        }else {
            compare = sum.compareTo(commissionStep.getSum());
        }

        // Each tie-breaker applies only when both sides carry the value; steps with the same sum,
        // one with days 1 and one with null days, compare as 0, and a TreeSet then keeps only the
        // one added first.
        if (compare == 0 && days != null && commissionStep.getDays() != null) {
            compare = days.compareTo(commissionStep.getDays());
        }
        if (compare == 0 && fromTime != null && commissionStep.getFromTime() != null) {
            compare = fromTime.compareTo(commissionStep.getFromTime());
        }
        if (compare == 0 && toTime != null && commissionStep.getToTime() != null) {
            compare = toTime.compareTo(commissionStep.getToTime());
        }
        return compare;
    }

    @Override
    public String toString() {
        return "CommissionStep{" +
                "sum=" + sum +
                ", percentValue=" + percentValue +
                ", fixedValue=" + fixedValue +
                ", min=" + min +
                ", max=" + max +
                ", fromTime=" + fromTime +
                ", toTime=" + toTime +
                ", days=" + days +
                ", pSource=" + paymentSource +
                '}';
    }

}
