/*
 * Mutable holder for a fiscal storage's expiry date and two counts of re-registrations, available
 * and carried out, each exposed through a getter and setter.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

import java.util.Date;

public class FSValidity {
    /**
     * Date is mutable and is stored and returned by reference, so a caller changing the Date it
     * passed in or got back changes this object too.
     */
    private Date validity;
    private int avaliableReregistration;
    private int carriedOutReregistration;

    public Date getValidity() {
        return validity;
    }

    public void setValidity(Date validity) {
        this.validity = validity;
    }

    public int getAvaliableReregistration() {
        return avaliableReregistration;
    }

    public void setAvaliableReregistration(int avaliableReregistration) {
        this.avaliableReregistration = avaliableReregistration;
    }

    public int getCarriedOutReregistration() {
        return carriedOutReregistration;
    }

    public void setCarriedOutReregistration(int carriedOutReregistration) {
        this.carriedOutReregistration = carriedOutReregistration;
    }

    @Override
    public String toString() {
        return "FSValidity{" +
                "validity=" + validity +
                ", avaliableReregistration=" + avaliableReregistration +
                ", carriedOutReregistration=" + carriedOutReregistration +
                '}';
    }
}
