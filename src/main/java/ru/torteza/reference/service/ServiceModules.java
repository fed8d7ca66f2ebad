package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Модули, назначенные услуге вместо модулей по умолчанию (payment - имя модуля оплаты).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceModules")
public class ServiceModules implements Serializable {

    static final long serialVersionUID = 1L;
    private String payment;

    public String getPayment() {
        return payment;
    }
}
