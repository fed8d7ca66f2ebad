/*
 * Holds one entry decoded from the device's bill table: its slot index, a three-character currency
 * code and an integer nominal, plus a toString for logging.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

/**
 * Тип купюры в CCNET представлении.
 */
public class BillType {
    /**
     * Slot position in the device table; CcnetApi.billTable sets it to the record index 0–23, so
     * gaps from empty slots are kept.
     */
    private int id;
    private String currency;
    private int nominal;

    public BillType(int id, String currency, int nominal) {
        this.id = id;
        this.currency = currency;
        this.nominal = nominal;
    }

    public String getCurrency() {
        return currency;
    }

    public int getNominal() {
        return nominal;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "BillType[id=" + id + ",curr=" + currency + ",nominal=" + nominal + "]";
    }


}
