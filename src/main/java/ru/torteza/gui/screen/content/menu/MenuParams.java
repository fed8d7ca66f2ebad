/*
 * Mutable holder for what a menu screen needs: the menu, its item states, dealer, point and point
 * options, locale, change sum with its timeout, and starting service group. Nothing is validated
 * or copied; getters hand back the stored references, including the states array. Every reference
 * field may be null, while changeTimeout defaults to 0.
 */
package ru.torteza.gui.screen.content.menu;

import java.util.Locale;

import ru.torteza.cash.Sum;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.service.ServiceType;

public class MenuParams {
    private Menu menu;
    /**
     * Stored as given, so changes the caller makes to this array are visible through getStates.
     */
    private MenuItemState[] states;
    private Dealer dealer;
    private Point point;
    private PointOptions pointOptions;
    private Locale locale;
    private Sum change;
    private int changeTimeout;
    private ServiceType startGroup;

    public Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public MenuItemState[] getStates() {
        return states;
    }

    public void setStates(MenuItemState[] states) {
        this.states = states;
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

    /**
     * Stored in the pointOptions field, which toString prints under the key "options".
     */
    public void setPointOptions(PointOptions options) {
        this.pointOptions = options;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Sum getChange() {
        return change;
    }

    public void setChange(Sum change) {
        this.change = change;
    }

    public int getChangeTimeout() {
        return changeTimeout;
    }

    public void setChangeTimeout(int changeTimeout) {
        this.changeTimeout = changeTimeout;
    }

    public ServiceType getStartGroup() {
        return startGroup;
    }

    public void setStartGroup(ServiceType startGroup) {
        this.startGroup = startGroup;
    }

    @Override
    public String toString() {
        // An array concatenated into a string uses Object.toString, so states appears as its type
        // and hash code rather than its items.
        return "MenuParams{" +
                "menu=" + menu +
                ", states=" + states +
                ", dealer=" + dealer +
                ", point=" + point +
                ", options=" + pointOptions +
                ", locale=" + locale +
                ", change=" + change +
                ", changeTimeout=" + changeTimeout +
                ", startGroup=" + startGroup +
                '}';
    }
}
