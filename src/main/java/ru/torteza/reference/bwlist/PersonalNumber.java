/*
 * Immutable value built by the all-fields constructor or by field-level JAXB binding.
 * ReferenceManager.getPersonalNumbers(Service) selects entries by service and serviceTypeId,
 * treating service 0 with a null type as applying to every service.
 */
package ru.torteza.reference.bwlist;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.service.comission.Commission;

/**
 * Номер из черного или белого списка: для услуги service (0 - для всех), для типа услуг
 * serviceTypeId (null - без типа); белому номеру назначается своя комиссия.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonalNumber")
public class PersonalNumber implements Serializable {

    static final long serialVersionUID = 1L;
    private PersonalNumberType type;
    private String number;
    /**
     * int, so an unspecified service reads as 0, the value that means all services.
     */
    private int service;
    /**
     * Short, so null can mean no type; matching compares it with equals.
     */
    private Short serviceTypeId;
    private Commission commission;

    public PersonalNumber() {
    }

    public PersonalNumber(PersonalNumberType type, String number, int service, Short serviceTypeId, Commission commission) {
        this.type = type;
        this.number = number;
        this.service = service;
        this.serviceTypeId = serviceTypeId;
        this.commission = commission;
    }

    public PersonalNumberType getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public int getService() {
        return service;
    }

    public Short getServiceTypeId() {
        return serviceTypeId;
    }

    public Commission getCommission() {
        return commission;
    }
}
