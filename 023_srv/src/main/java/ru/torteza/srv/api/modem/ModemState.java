package ru.torteza.srv.api.modem;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Состояние модема.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ModemState implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private int state;

    public ModemState() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
