/*
 * Serializable JAXB bean for one traffic sample: a date plus counts received and sent.
 */
package ru.torteza.srv.api.network;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Статистика сетевого трафика.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setDate is called; no constructor takes a date.
     */
    private Date date;
    /**
     * Long counters, so totals beyond the int range still fit; both start at 0.
     */
    private long received;
    private long sent;

    public NetworkStatistics() {
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getReceived() {
        return received;
    }

    public void setReceived(long received) {
        this.received = received;
    }

    public long getSent() {
        return sent;
    }

    public void setSent(long sent) {
        this.sent = sent;
    }
}
