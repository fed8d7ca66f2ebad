package ru.torteza.reference;

import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;

/**
 * Справочники терминала, полученные с сервера. Один экземпляр на приложение.
 */
public class ReferenceManager {

    private static ReferenceManager instance;

    private Dealer dealer;
    private Point point;
    private PointOptions pointOptions;
    private Bank bank;
    private PaymentSystem paymentSystem;
    private CheckAdv[] checkAdvs;

    private ReferenceManager() {
    }

    public static synchronized ReferenceManager getInstance() throws ReferenceException {
        if (instance == null) {
            instance = new ReferenceManager();
        }
        return instance;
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

    public PointOptions getPointOptions() {
        return pointOptions;
    }

    public void setPointOptions(PointOptions pointOptions) {
        this.pointOptions = pointOptions;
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

    public CheckAdv[] getCheckAdvs() {
        return checkAdvs;
    }

    public void setCheckAdvs(CheckAdv[] checkAdvs) {
        this.checkAdvs = checkAdvs;
    }
}
