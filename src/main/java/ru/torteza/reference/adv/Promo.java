/*
 * Describes a promotional campaign as a serializable bean that JAXB reads from and writes to XML
 * attributes directly through its fields. The fields hold validity dates and times, a weight,
 * service and code lists, a daily limit, payment conditions and prize settings. The class only
 * stores values and checks or computes nothing, so the ranges noted beside fields hold only if
 * whoever fills or reads the object keeps them. Prize kinds are the int codes in the PRIZE_
 * constants, and the XML form is set by the attribute names, not the field names.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Promo")
public class Promo implements Serializable {

    /**
     * Same value as Banner's; this has no effect, since serialization compares a stream's value
     * only with the one declared in the same class.
     */
    static final long serialVersionUID = 1286502202271864338L;

    /** Тип обмена чека из раздела "Обмен чеков кампаний" на кэш */
    public final static int PRIZE_PAYMENT = 0;
    /** Тип обмена чека из раздела "Обмен чеков кампаний" на 
     * подарок.
     */
    public final static int PRIZE_GIFT    = 1;
    /** Тип обмена чека из раздела "Обмен чеков кампаний" на 
     * выигрыш СЦК  
     */
    public final static int PRIZE_CBC     = 2;

    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "begin")
    private Date begin;
    @XmlAttribute(name = "end")
    private Date end;
    /**
     * Stored under attribute w; if the XML lacks it, the field keeps 0, as does any other
     * primitive field whose attribute is absent.
     */
    @XmlAttribute(name = "w")
    private int weight;
    @XmlAttribute(name = "services")
    private String services; // 0..N
    @XmlAttribute(name = "codes")
    private String codes; // 0..N 
    /**
     * An absent attribute leaves 0 here, which by the note means no daily limit.
     */
    @XmlAttribute(name = "dayLimit")
    private int dayLimit; // 0..N (0 - нет ограничений)
    @XmlAttribute(name = "dayLimitType")
    private int dayLimitType;
    /**
     * JAXB writes a Date attribute in xs:dateTime form, so the full date goes out along with the
     * time of day.
     */
    @XmlAttribute(name = "tbegin")
    private Date timeBegin;
    @XmlAttribute(name = "tend")
    private Date timeEnd;
    /**
     * Bound to the XML attribute sum, not paymentSum.
     */
    @XmlAttribute(name = "sum")
    private int paymentSum; // 0..N
    @XmlAttribute(name = "clientPayment")
    private int clientPaymentNumber; // 0..N
    @XmlAttribute(name = "clientPaymentCyclic")
    private boolean clientPaymentCyclic;
    /**
     * The XML attribute is paymentNumber although the field and its accessors say
     * prizeProbability; renaming the attribute would stop existing XML from binding here.
     */
    @XmlAttribute(name = "paymentNumber")
    private int prizeProbability; // 1 of N
    // Подарок
    @XmlAttribute(name = "prizeType")
    private int prizeType; // 0 - payment, 1 - gift, 2 - cbc
    @XmlAttribute(name = "prizeFixed")
    private int prizeFixed;
    @XmlAttribute(name = "prizePercent")
    private double prizePercent; // value * prizePercent / 100 
    @XmlAttribute(name = "name")
    private String name;
    /**
     * Boxed, so an absent attribute leaves null rather than 0, and unboxing it without a null
     * check throws NullPointerException.
     */
    @XmlAttribute(name = "cbcService")
    private Short cbcService;
    @XmlAttribute(name = "roundCents")
    private boolean roundCents;

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public boolean isClientPaymentCyclic() {
        return clientPaymentCyclic;
    }

    public void setClientPaymentCyclic(boolean clientPaymentCyclic) {
        this.clientPaymentCyclic = clientPaymentCyclic;
    }

    public int getClientPaymentNumber() {
        return clientPaymentNumber;
    }

    public void setClientPaymentNumber(int clientPaymentNumber) {
        this.clientPaymentNumber = clientPaymentNumber;
    }

    public int getDayLimit() {
        return dayLimit;
    }

    public void setDayLimit(int dayLimit) {
        this.dayLimit = dayLimit;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrizeProbability() {
        return prizeProbability;
    }

    public void setPrizeProbability(int prizeProbability) {
        this.prizeProbability = prizeProbability;
    }

    public int getPaymentSum() {
        return paymentSum;
    }

    public void setPaymentSum(int paymentSum) {
        this.paymentSum = paymentSum;
    }

    public int getPrizeFixed() {
        return prizeFixed;
    }

    public void setPrizeFixed(int prizeFixed) {
        this.prizeFixed = prizeFixed;
    }

    public double getPrizePercent() {
        return prizePercent;
    }

    public void setPrizePercent(double prizePercent) {
        this.prizePercent = prizePercent;
    }

    public int getPrizeType() {
        // Returns the raw code; compare it with PRIZE_PAYMENT (0), PRIZE_GIFT (1) or PRIZE_CBC
        // (2).
        return prizeType;
    }

    /**
     * Accepts any int; nothing limits it to the three PRIZE_ codes.
     */
    public void setPrizeType(int prizeType) {
        this.prizeType = prizeType;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getCodes() {
        return codes;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    public Date getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(Date timeBegin) {
        this.timeBegin = timeBegin;
    }

    public Date getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getDayLimitType() {
        return dayLimitType;
    }

    public void setDayLimitType(int dayLimitType) {
        this.dayLimitType = dayLimitType;
    }

    public Short getCbcService() {
        return cbcService;
    }

    public void setCbcService(Short cbcService) {
        this.cbcService = cbcService;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRoundCents() {
        return roundCents;
    }

    public void setRoundCents(boolean roundCents) {
        this.roundCents = roundCents;
    }

    @Override
    public String toString() {
        // Omits codes, dayLimitType, name, cbcService and roundCents, so those never appear in
        // this text.
        return "Promo{" + "id=" + id + ", begin=" + begin + ", end=" + end + ", weight=" + weight + ", services=" + services + ", dayLimit=" + dayLimit + ", timeBegin=" + timeBegin + ", timeEnd=" + timeEnd + ", paymentSum=" + paymentSum + ", clientPaymentNumber=" + clientPaymentNumber + ", clientPaymentCyclic=" + clientPaymentCyclic + ", prizeProbability=" + prizeProbability + ", prizeType=" + prizeType + ", prizeFixed=" + prizeFixed + ", prizePercent=" + prizePercent + '}';
    }
}
