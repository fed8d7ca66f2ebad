/*
 * Holds what one menu layer needs to be drawn: the root service type, the item states, the dealer
 * and point, the language codes with the current locale, the nesting depth, whether a back step is
 * allowed, and an optional change sum with its timeout. Three constructors fill more of this state
 * in turn. Everything else is a plain accessor. Langs, deep and canBack have no setters, so they
 * stay fixed after construction.
 */
package ru.torteza.gui.screen.menu;

import java.util.Locale;

import ru.torteza.cash.Sum;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.ServiceType;

public class LayerData {
    private ServiceType root;
    private MenuItemState[] menuItemStates;
    private Dealer dealer;
    private Point point;
    private Locale locale;
    private String[] langs;
    /**
     * Nesting depth of the layer; the shortest constructor sets it to 0, the top level.
     */
    private int deep;
    /**
     * Whether a back step is offered; the shortest constructor sets it to false.
     */
    private boolean canBack;
    /**
     * Change sum shown with the layer; it stays null unless the ten-argument constructor or
     * setChange supplies it.
     */
    private Sum change;
    /**
     * Timeout paired with change; it stays 0 unless it is given.
     */
    private int changeTimeout;

    public LayerData(ServiceType root, MenuItemState[] menuItemStates, Dealer dealer, Point point, String[] langs, Locale locale) {
        // Builds a top-level layer: depth 0, no back step, and no change.
        this(root, menuItemStates, dealer, point, langs, locale, 0, false);
    }

    /**
     * Leaves change null and changeTimeout 0.
     */
    public LayerData(ServiceType root, MenuItemState[] menuItemStates, Dealer dealer, Point point, String[] langs, Locale locale, int deep, boolean canBack) {
        this.root = root;
        this.menuItemStates = menuItemStates;
        this.dealer = dealer;
        this.point = point;
        this.locale = locale;
        this.langs = langs;
        this.deep = deep;
        this.canBack = canBack;
    }

    public LayerData(ServiceType root, MenuItemState[] menuItemStates, Dealer dealer, Point point, String[] langs,
                     Locale locale, int deep, boolean canBack, Sum change, int changeTimeout) {
        this.root = root;
        this.menuItemStates = menuItemStates;
        this.dealer = dealer;
        this.point = point;
        this.locale = locale;
        this.langs = langs;
        this.deep = deep;
        this.canBack = canBack;
        this.change = change;
        this.changeTimeout = changeTimeout;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public ServiceType getRoot() {
        return root;
    }

    public void setRoot(ServiceType root) {
        this.root = root;
    }

    /**
     * Returns the stored array itself, so changes made to its elements are seen through this
     * object as well.
     */
    public MenuItemState[] getMenuItemStates() {
        return menuItemStates;
    }

    public void setMenuItemStates(MenuItemState[] menuItemStates) {
        this.menuItemStates = menuItemStates;
    }

    public String[] getLangs() {
        return langs;
    }

    public int getDeep() {
        return deep;
    }

    public boolean isCanBack() {
        return canBack;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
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

    /**
     * The menuItemStates and langs arrays print as identity strings rather than their contents,
     * and canBack and changeTimeout are left out.
     */
    @Override
    public String toString() {
        return "LayerData{" +
                "root=" + root +
                ", menuItemStates=" + menuItemStates +
                ", dealer=" + dealer +
                ", point=" + point +
                ", locale=" + locale +
                ", langs=" + langs +
                ", deep=" + deep +
                ", change=" + change +
                '}';
    }
}
