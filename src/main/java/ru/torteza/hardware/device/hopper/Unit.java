/*
 * Holds one nominal, fixed at construction.
 */
package ru.torteza.hardware.device.hopper;

public class Unit {
    
    private int nominal;

    public Unit(int nominal) {
        this.nominal = nominal;
    }

    public int getNominal() {
        return nominal;
    }
}
