package ru.torteza.reference.menu;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Состояние кнопки меню для услуги serviceId, заданное сервером: статус кнопки и признак
 * задержки платежа (DelayMenuListener).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MenuItemState")
public class MenuItemState implements Serializable {

    static final long serialVersionUID = 1L;
    private int serviceId;
    private ButtonStatus buttonStatus;
    private boolean delay;

    public int getServiceId() {
        return serviceId;
    }

    public ButtonStatus getButtonStatus() {
        return buttonStatus;
    }

    public boolean isDelay() {
        return delay;
    }
}
