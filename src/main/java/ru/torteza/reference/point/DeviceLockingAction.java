/*
 * A JAXB-bound rule made of three short codes, device class, state and action, each bound as an
 * XML attribute.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Действие терминала при состоянии устройства: класс устройства (DeviceClass.getCode()),
 * состояние (0 - норма, 1 - ошибка) и действие (BaseFacadeEngine: 0, 1, 2).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceLockingAction")
public class DeviceLockingAction implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlAttribute(name = "deviceClass")
    private short deviceClass;
    @XmlAttribute(name = "state")
    private short state;
    @XmlAttribute(name = "action")
    private short action;

    /**
     * The class has no setters and no value constructor, so values arrive through JAXB field
     * binding or deserialization. An absent attribute reads as 0, which for state is the
     * normal-state code.
     */
    public DeviceLockingAction() {
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public short getState() {
        return state;
    }

    public short getAction() {
        return action;
    }
}
