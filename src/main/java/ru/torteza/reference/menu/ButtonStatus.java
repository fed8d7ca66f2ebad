/*
 * Display states of a menu button (visible, blocked, hidden or default service), each written to
 * XML under its own name.
 */
package ru.torteza.reference.menu;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum ButtonStatus {
    @XmlEnumValue("Visible") Visible,
    @XmlEnumValue("Blocked") Blocked,
    @XmlEnumValue("Hidden") Hidden,
    @XmlEnumValue("DefaultService") DefaultService,;
}
