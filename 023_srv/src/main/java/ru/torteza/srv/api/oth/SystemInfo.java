package ru.torteza.srv.api.oth;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Сведения о компьютере терминала.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String skinVersion;
    private String display1Serial;
    private String display2Serial;
    private String invNumber;

    public SystemInfo() {
    }

    public String getSkinVersion() {
        return skinVersion;
    }

    public void setSkinVersion(String skinVersion) {
        this.skinVersion = skinVersion;
    }

    public String getDisplay1Serial() {
        return display1Serial;
    }

    public void setDisplay1Serial(String display1Serial) {
        this.display1Serial = display1Serial;
    }

    public String getDisplay2Serial() {
        return display2Serial;
    }

    public void setDisplay2Serial(String display2Serial) {
        this.display2Serial = display2Serial;
    }

    public String getInvNumber() {
        return invNumber;
    }

    public void setInvNumber(String invNumber) {
        this.invNumber = invNumber;
    }
}
