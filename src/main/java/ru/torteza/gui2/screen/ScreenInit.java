package ru.torteza.gui2.screen;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.app.session.Payment;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * What a screen is shown with: the service, its dealer and point, the data entered so far and the
 * locale. The other arguments come from the payment environment; no screen reads them.
 */
public class ScreenInit {

    private Service service;
    private Dealer dealer;
    private Point point;
    private Map<String, Object> data;
    private Locale locale;
    private List<Payment> payments;

    public ScreenInit(Service service, Commission commission, Dealer dealer, Point point,
            Map<String, Object> data, Integer value6, int value7, int value8, Locale locale,
            Object value10, Double value11, boolean printerError, Set<CashUnit> allowedNotes,
            Set<CashUnit> allowedCoins, Date dateOfStartPayment, Object value16, MenuItem menuItem,
            Object value18) {
        this.service = service;
        this.dealer = dealer;
        this.point = point;
        this.data = data;
        this.locale = locale;
    }

    public Service getService() {
        return service;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public Point getPoint() {
        return point;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Locale getLocale() {
        return locale;
    }

    /** Платежи пакета (корзины), которые показывает экран суммы. */
    public List<Payment> getPayments() {
        return payments;
    }

    public void setPayments(List<Payment> payments) {
        this.payments = payments;
    }
}
