package ru.torteza.reference.service;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.point.Dealer;

/**
 * Услуга из меню: номер, названия для экрана и чека, шаблон чека, поставщик и оператор,
 * свойства из кабинета.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service")
public class Service implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "printName")
    private String printName;
    @XmlAttribute(name = "printText")
    private String printText;
    /**
     * Имя файла шаблона чека; null или пустая строка - шаблон точки.
     */
    @XmlAttribute(name = "checkRender")
    private String checkRender;
    /**
     * TRUE - платеж не отправляется на фискализацию.
     */
    @XmlAttribute(name = "notFiscal")
    private Boolean notFiscal;
    private Dealer provider;
    private Dealer operator;
    private HashMap<String, String> properties = new HashMap<String, String>();
    /** Реквизиты банка получателя: расчетный счет, БИК, название */
    private String bankRs;
    private String bankBik;
    private String bankName;

    public Service() {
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

    public String getPrintName() {
        return printName;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }

    public String getPrintText() {
        return printText;
    }

    public void setPrintText(String printText) {
        this.printText = printText;
    }

    public String getCheckRender() {
        return checkRender;
    }

    public Boolean isNotFiscal() {
        return notFiscal;
    }

    public Dealer getProvider() {
        return provider;
    }

    public void setProvider(Dealer provider) {
        this.provider = provider;
    }

    public Dealer getOperator() {
        return operator;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public String getBankRs() {
        return bankRs;
    }

    public String getBankBik() {
        return bankBik;
    }

    public String getBankName() {
        return bankName;
    }
}
