/*
 * Key used by the payout calculators: a note-or-coin type, a nominal and an optional attached
 * object. Equality and hashing use only type and nominal. Two Denominations that differ only in
 * their attached object are therefore the same map key.
 */
package ru.torteza.hardware.device.hopper.algorithm;

public class Denomination {

    public static final int TYPE_NOTE = 0;
    public static final int TYPE_COIN = 1;


    private int type;
    private int nominal;

    /**
     * Opaque payload, left out of equals, hashCode and toString; null when the two-argument
     * constructor is used.
     */
    private Object object;

    public Denomination(int type, int nominal) {
        this.type = type;
        this.nominal = nominal;
    }

    public Denomination(int type, int nominal, Object o) {
        this.type = type;
        this.nominal = nominal;
        this.object = o;
    }

    public int getNominal() {
        return nominal;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "Denomination{" +
                "type=" + type +
                ", nominal=" + nominal +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so a subclass instance never equals a plain
        // Denomination.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Denomination other = (Denomination) obj;
        if (this.type != other.type) {
            return false;
        }
        if (this.nominal != other.nominal) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: type 1, nominal 10 gives 41*(41*7+1)+10 = 41*288+10 = 11818.
        int hash = 7;
        hash = 41 * hash + this.type;
        hash = 41 * hash + this.nominal;
        return hash;
    }

}
