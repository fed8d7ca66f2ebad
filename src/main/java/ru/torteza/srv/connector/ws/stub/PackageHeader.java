/*
 * One header class serves both request and response, so fields of the other direction stay at
 * their defaults: 0 for the int and long fields, null for signature and serverDate.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Заголовок пакета (SOAP header): точка, состояние терминала, подпись, версия справочника; в ответе - статус терминала и время сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private int point;
    private int terminalState;
    /**
     * signature is stored and returned as given; no signing or verification happens in this class.
     */
    private String signature;
    /**
     * referenceVersion is a long, so it can hold values beyond the int range of the other numeric
     * fields.
     */
    private long referenceVersion;
    private int status;
    /**
     * serverDate maps to xs:dateTime and is left out of the XML while null, whereas the int fields
     * are always written.
     */
    private Date serverDate;

    public PackageHeader() {
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getTerminalState() {
        return terminalState;
    }

    public void setTerminalState(int terminalState) {
        this.terminalState = terminalState;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getReferenceVersion() {
        return referenceVersion;
    }

    public void setReferenceVersion(long referenceVersion) {
        this.referenceVersion = referenceVersion;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getServerDate() {
        return serverDate;
    }

    public void setServerDate(Date serverDate) {
        this.serverDate = serverDate;
    }
}
