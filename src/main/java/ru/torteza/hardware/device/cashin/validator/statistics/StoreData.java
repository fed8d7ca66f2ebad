/*
 * Serializable snapshot of one open statistics period, holding its start time and a map of event
 * counts; StatisticStore writes and reads it as a whole.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StoreData implements Serializable {
    static final long serialVersionUID = -6454088190866263390L;
    
    private Date from;
    private Map<Event,Integer> stat;

    /**
     * A new instance starts its period at the current time with no counts, which is how a reset
     * begins a new period.
     */
    public StoreData() {
        this.from = new Date();
        stat = new HashMap<Event, Integer>();
    }

    public Date getFrom() {
        return from;
    }

    /**
     * Returns the live map, so StatisticStore's updates change this object directly before it is
     * saved.
     */
    public Map<Event, Integer> getStat() {
        return stat;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[date=" + from + ", stat=" + stat + "]";
    }
}
