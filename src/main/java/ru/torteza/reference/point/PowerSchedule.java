/*
 * A JAXB-bound power schedule entry holding a days bitmask, a time of day, an action type and
 * optional display settings. All of these are bound as child elements and read through getters
 * only.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Расписание питания точки: дни недели (битовая маска 1 << Calendar.DAY_OF_WEEK), время,
 * тип действия (Rebooter: 2, 3 ...) и время включения/таймаут выключения экрана.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PowerSchedule")
public class PowerSchedule implements Serializable {

    static final long serialVersionUID = 1L;
    /**
     * Per the class comment, a day's bit is 1 shifted by its Calendar.DAY_OF_WEEK value. Sunday is
     * 1, giving 2, and Monday is 2, giving 4, so Sunday plus Monday is 6.
     */
    private int days;
    private int hour;
    private int minute;
    private int type;
    /**
     * These are Integer fields, so each display setting is null when its element is absent.
     */
    private Integer hourDisplayOn;
    private Integer minuteDisplayOn;
    private Integer displayOffTimeout;

    public int getDays() {
        return days;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getType() {
        return type;
    }

    public Integer getHourDisplayOn() {
        return hourDisplayOn;
    }

    public Integer getMinuteDisplayOn() {
        return minuteDisplayOn;
    }

    public Integer getDisplayOffTimeout() {
        return displayOffTimeout;
    }
}
