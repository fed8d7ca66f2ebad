/*
 * JAXB wrapper around an array of NetworkStatistics; unlike the samples it holds, it does not
 * implement Serializable.
 */
package ru.torteza.srv.api.network;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Пакет статистики сети (параметр SOAP-вызова).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkStatisticsRequest {

    /**
     * Null until set; the setter keeps the array reference it is given.
     */
    private NetworkStatistics[] statistics;

    public NetworkStatisticsRequest() {
    }

    public NetworkStatistics[] getStatistics() {
        return statistics;
    }

    public void setStatistics(NetworkStatistics[] statistics) {
        this.statistics = statistics;
    }
}
