/*
 * Holds the locale, dealer, point and error text a lock screen is set up with. Each is set only by
 * the constructor and read through getters.
 */
package ru.torteza.gui2.screen.custom;

import java.util.Locale;

import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

public class LockScreenInit {
    private Locale locale;
    private Dealer dealer;
    private Point point;
    private String error;

    public LockScreenInit(Locale locale, Dealer dealer, Point point, String error) {
        this.locale = locale;
        this.dealer = dealer;
        this.point = point;
        this.error = error;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public Locale getLocale() {
        return locale;
    }

    public Point getPoint() {
        return point;
    }

    public String getError() {
        return error;
    }
}
