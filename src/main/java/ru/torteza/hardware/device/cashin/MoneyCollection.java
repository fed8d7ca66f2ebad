/*
 * Serializable record of one cash collection. id, keeper, deviceClass and menuUser are fixed at
 * construction. date, and the bank, payment system, dealer and point references, can be set
 * afterwards; the four references start as null. toString shows id, device class, date and keeper,
 * but not the reference fields.
 */
package ru.torteza.hardware.device.cashin;

import java.io.Serializable;
import java.util.Date;

import ru.torteza.cash.Keeper;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;

/**
 * Инкассация: номер, изъятое содержимое кассеты, класс устройства, дата и инкассатор.
 * Реквизиты дилера, точки, банка и платежной системы заполняет очередь печати перед печатью.
 */
public class MoneyCollection implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable after compatible field changes; an
     * incompatible change needs a new value.
     */
    private static final long serialVersionUID = 1L;

    private final int id;
    /**
     * Holds the Keeper reference it was given, such as the one CashBox.collect returns, without
     * copying it.
     */
    private final Keeper keeper;
    private final DeviceClass deviceClass;
    /**
     * Unlike the other constructor arguments, the date can be replaced later through setDate.
     */
    private Date date;
    private final ServerUser menuUser;
    private boolean payout;
    private Bank bank;
    private PaymentSystem paymentSystem;
    private Dealer dealer;
    private Point point;

    /**
     * No argument is checked; a null keeper or date is stored as given.
     */
    public MoneyCollection(int id, Keeper keeper, DeviceClass deviceClass, Date date, ServerUser menuUser) {
        this.id = id;
        this.keeper = keeper;
        this.deviceClass = deviceClass;
        this.date = date;
        this.menuUser = menuUser;
    }

    public int getId() {
        return id;
    }

    public Keeper getKeeper() {
        return keeper;
    }

    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ServerUser getMenuUser() {
        return menuUser;
    }

    public boolean isPayout() {
        return payout;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    @Override
    public String toString() {
        return "MoneyCollection[id=" + id + ", deviceClass=" + deviceClass + ", date=" + date + ", keeper=" + keeper + "]";
    }
}
