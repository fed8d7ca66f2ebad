package ru.torteza.cash.unit;

import java.io.Serializable;
import java.util.Date;

/**
 * Настройка приема одного номинала в профиле CashUnitProfile: разрешен ли номинал и, при флаге
 * FLAG_USE_TIME_RESTRICTION профиля, в какое время суток (пустая граница - начало или конец дня).
 */
public class CashUnitGroup implements Serializable {

    private static final long serialVersionUID = 1960345577432417301L;

    private CashUnit cashUnit;
    private boolean enable;
    private Date startTime;
    private Date endTime;

    public CashUnit getCashUnit() {
        return cashUnit;
    }

    public void setCashUnit(CashUnit cashUnit) {
        this.cashUnit = cashUnit;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "CashUnitGroup{cashUnit=" + cashUnit + ", enable=" + enable + ", startTime=" + startTime + ", endTime=" + endTime + '}';
    }
}
