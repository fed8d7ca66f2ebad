/*
 * Four XML enum choices, each written and read under a string identical to its constant name.
 */
package ru.torteza.reference.point;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VariantDoc {

    @XmlEnumValue(value = "NotUse")
    NotUse,
    @XmlEnumValue(value = "Email")
    Email,
    @XmlEnumValue(value = "SMS")
    SMS,
    @XmlEnumValue(value = "EmailOrSMS")
    EmailOrSMS
}
