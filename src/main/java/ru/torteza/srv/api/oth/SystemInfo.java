/*
 * Serializable JAXB bean describing the terminal's computer, sent as an array through
 * SecurityInterface.sendSystemInfo. The first four fields have getters and setters; the rest have
 * setters only. Because JAXB binds by field, it still writes every field on marshalling even where
 * no getter exists.
 */
package ru.torteza.srv.api.oth;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Сведения о компьютере терминала: ОС, Java, процессоры, память и диск в байтах, имя хоста и
 * сетевые интерфейсы; версию скина, серийные номера мониторов и инвентарный номер дает программа.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String skinVersion;
    private String display1Serial;
    private String display2Serial;
    private String invNumber;
    private String os;
    private String java;
    /**
     * Int count starting at 0; memory and the two disk figures are longs, so values above the int
     * range fit.
     */
    private int processors;
    private long memory;
    private long diskTotal;
    private long diskFree;
    private String hostName;
    /**
     * One string for all interfaces rather than a list of NetworkDevice, so its layout is whatever
     * the caller builds.
     */
    private String network;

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

    /**
     * From here on each field has a setter but no getter, so Java code can write these values but
     * not read them back.
     */
    public void setOs(String os) {
        this.os = os;
    }

    public void setJava(String java) {
        this.java = java;
    }

    public void setProcessors(int processors) {
        this.processors = processors;
    }

    public void setMemory(long memory) {
        this.memory = memory;
    }

    public void setDiskTotal(long diskTotal) {
        this.diskTotal = diskTotal;
    }

    public void setDiskFree(long diskFree) {
        this.diskFree = diskFree;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setNetwork(String network) {
        this.network = network;
    }
}
