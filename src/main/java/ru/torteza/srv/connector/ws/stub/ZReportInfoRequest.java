/*
 * Wraps an array of ZReportInfo entries as one JAXB-bound SOAP body; JAXB uses the field name info
 * for the XML, so renaming the field changes the XML.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ZReportInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.srv.connector.ZReportInfo[] info;

    public ZReportInfoRequest() {
    }

    public ru.torteza.srv.connector.ZReportInfo[] getInfo() {
        return info;
    }

    public void setInfo(ru.torteza.srv.connector.ZReportInfo[] info) {
        this.info = info;
    }
}
