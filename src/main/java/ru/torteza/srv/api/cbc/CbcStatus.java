/*
 * Records the outcome of a cash-back card activation so it can be sent to the server: the pin, a
 * success flag, the remaining Sum, a failure count and an optional send timeout. Fields are bound
 * directly by JAXB. The four-argument constructor leaves sendTimeout null, and the five-argument
 * one sets it as well.
 */
package ru.torteza.srv.api.cbc;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.cash.Sum;

/**
 * Итог активации cash-back карты для отправки на сервер.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CbcStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pin;
    private boolean ok;
    private Sum rest;
    /**
     * A primitive int, so it defaults to 0.
     */
    private int fails;
    /**
     * A boxed Long, so null can mean no timeout was given, as left by the four-argument
     * constructor and the empty one.
     */
    private Long sendTimeout;

    public CbcStatus() {
    }

    /**
     * Leaves sendTimeout null.
     */
    public CbcStatus(String pin, boolean ok, Sum rest, int fails) {
        this.pin = pin;
        this.ok = ok;
        this.rest = rest;
        this.fails = fails;
    }

    /**
     * Same as the four-argument form, plus the send timeout, which may itself be null.
     */
    public CbcStatus(String pin, boolean ok, Sum rest, int fails, Long sendTimeout) {
        this.pin = pin;
        this.ok = ok;
        this.rest = rest;
        this.fails = fails;
        this.sendTimeout = sendTimeout;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public Sum getRest() {
        return rest;
    }

    public void setRest(Sum rest) {
        this.rest = rest;
    }

    public int getFails() {
        return fails;
    }

    public void setFails(int fails) {
        this.fails = fails;
    }

    public Long getSendTimeout() {
        return sendTimeout;
    }

    public void setSendTimeout(Long sendTimeout) {
        this.sendTimeout = sendTimeout;
    }
}
