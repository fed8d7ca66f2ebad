/*
 * Serializable description of a cash acceptance profile: an id, a name, a currency, its cash unit
 * groups and a bit set of flags, checked with hasFlag.
 */
package ru.torteza.cash.unit;

import java.io.Serializable;
import java.util.Arrays;

public class CashUnitProfile implements Serializable{

    private static final long serialVersionUID = 5587199852230760758L;

    /**
     * The flags are single bits, so they can be combined, e.g. flags 5 means notes accepted with
     * time restriction.
     */
    public static final short FLAG_ACCEPT_NOTES= 1;
    public static final short FLAG_ACCEPT_COINS= 2;
    public static final short FLAG_USE_TIME_RESTRICTION= 4;

    private short id;
    private String name;
    private String currency;
    private CashUnitGroup[] cashUnitGroups;
    private short flags;

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency= currency;
    }

    public CashUnitGroup[] getCashUnitGroups() {
        return cashUnitGroups;
    }

    public void setCashUnitGroups(CashUnitGroup[] cashUnitGroups) {
        this.cashUnitGroups = cashUnitGroups;
    }

    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    /**
     * True when any bit of the argument is set, so hasFlag((short)3) is true when either notes or
     * coins are accepted.
     */
    public boolean hasFlag(short flag) {
        return (this.flags & flag)!=0;
    }

    @Override
    public String toString() {
        return "CashUnitProfile{id=" + id + ", name=" + name + ", currency=" + currency + ", cashUnitGroups=" + Arrays.toString(cashUnitGroups) + ", flags=" + flags + '}';
    }


}
