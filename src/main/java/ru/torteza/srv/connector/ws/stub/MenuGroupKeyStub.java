/*
 * Hotkey binding for a menu group: a menu item id and its hotkey position.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Горячая клавиша группы.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MenuGroupKeyStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private int idMenuItem;
    /**
     * Short rather than short, so a missing position stays null and is left out of the XML, while
     * idMenuItem, an int, is always sent and is 0 when unset.
     */
    private Short hotkeyPosition;

    public MenuGroupKeyStub() {
    }

    public int getIdMenuItem() {
        return idMenuItem;
    }

    public void setIdMenuItem(int idMenuItem) {
        this.idMenuItem = idMenuItem;
    }

    public Short getHotkeyPosition() {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(Short hotkeyPosition) {
        this.hotkeyPosition = hotkeyPosition;
    }
}
