/*
 * Wraps an array of validator Statistics objects in one serializable, JAXB-bound object for a SOAP
 * call; the array is kept and returned as given, so null and empty arrays stay distinct.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет для SOAP-вызова.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StatisticsRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private ru.torteza.hardware.device.cashin.validator.statistics.Statistics[] statistics;

    public StatisticsRequest() {
    }

    public ru.torteza.hardware.device.cashin.validator.statistics.Statistics[] getStatistics() {
        return statistics;
    }

    public void setStatistics(ru.torteza.hardware.device.cashin.validator.statistics.Statistics[] statistics) {
        this.statistics = statistics;
    }
}
