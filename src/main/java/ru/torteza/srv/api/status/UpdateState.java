/*
 * Serializable JAXB bean pairing a short update type with a short state, sent through
 * DeviceStatusInterface.sendUpdateState.
 */
package ru.torteza.srv.api.status;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Состояние обновления программы.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateState implements Serializable {

    private static final long serialVersionUID = 1L;

    private short type;
    private short state;

    /**
     * Leaves both values at 0.
     */
    public UpdateState() {
    }

    /**
     * Both parameters are short, so int literals need a cast, for example new UpdateState((short)
     * 1, (short) 2).
     */
    public UpdateState(short type, short state) {
        this.type = type;
        this.state = state;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }
}
