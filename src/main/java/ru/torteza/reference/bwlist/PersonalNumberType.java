/*
 * Black or White list kind, written to XML under the same names.
 */
package ru.torteza.reference.bwlist;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum PersonalNumberType {
    @XmlEnumValue("Black") Black,
    @XmlEnumValue("White") White,
}
