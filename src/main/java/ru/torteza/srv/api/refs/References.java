/*
 * JAXB bean bundling reference data returned by ReferencesInterface.getReferences: a version
 * number plus dealer, point, menu, advertising, currency, command, update, fraud-rule, server and
 * BIN data. Every part other than version is an object or array reference that stays null unless
 * set, so consumers test each getter for null before use. Accessors store and return references
 * directly, with no copying or checks. Unlike most beans in these packages, it does not implement
 * Serializable.
 */
package ru.torteza.srv.api.refs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.reference.adv.Banner;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.currency.CurrencyRate;
import ru.torteza.reference.currency.ProviderCurrencyRate;
import ru.torteza.reference.email.Auth;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.reference.weather.Weather;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.connector.ServerAddress;

/**
 * Справочники, полученные с сервера. Пустые (null) части не применяются.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class References {

    /**
     * Primitive long, so a fresh instance reads 0 rather than null; it is the only field that
     * cannot signal absence.
     */
    private long version;
    private Dealer dealer;
    private Point point;
    /**
     * Declared as the concrete HashMap, so the setter accepts only that class rather than any Map.
     */
    private java.util.HashMap<String, String> serviceOptions;
    private MenuItemState[] menuItemStates;
    /**
     * Banners, movies, promos, bonuses and checkAdvs all come from the reference.adv package.
     */
    private Banner[] banners;
    private ru.torteza.reference.adv.Movie[] movies;
    private Promo[] promos;
    private Bonus[] bonuses;
    private CheckAdv[] checkAdvs;
    /**
     * Command comes from ru.torteza.srv.api.command, the same package as CommandResult and
     * CommandInterface.
     */
    private Command[] commands;
    private Auth auth;
    private UpdateOptions updateOptions;
    private Bank bank;
    private PaymentSystem paymentSystem;
    /**
     * ServerAddress is a connector-package type, unlike the reference-package types around it.
     */
    private ServerAddress[] serverAddresses;
    private ServerUser[] serverUsers;
    /**
     * Two separate rate arrays: plain CurrencyRate entries here and per-provider
     * ProviderCurrencyRate entries next.
     */
    private CurrencyRate[] currencyRates;
    private ProviderCurrencyRate[] providerCurrencyRates;
    private Weather weather;
    private FraudControlRule[] fraudControlRules;
    private PointOptions pointOptions;
    private Menu menu;
    private PersonalNumber[] personalNumbers;
    /**
     * Unlike menu and menuItemStates, this carries full MenuItem objects, under the name changed.
     */
    private MenuItem[] changed;
    /**
     * A single BINList object, not an array.
     */
    private BINList binList;

    /**
     * Leaves version at 0 and all 25 other fields null.
     */
    public References() {
    }

    public long getVersion() {
        return version;
    }

    /**
     * Overwrites the version only; nothing here checks that it grows or matches the other parts.
     */
    public void setVersion(long version) {
        this.version = version;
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

    /**
     * Returns the stored map itself, so changes made through it alter this object.
     */
    public java.util.HashMap<String, String> getServiceOptions() {
        return serviceOptions;
    }

    /**
     * The given map is kept, not copied; later changes by the caller show up here.
     */
    public void setServiceOptions(java.util.HashMap<String, String> serviceOptions) {
        this.serviceOptions = serviceOptions;
    }

    /**
     * Returns the stored array, so writing an element changes this instance.
     */
    public MenuItemState[] getMenuItemStates() {
        return menuItemStates;
    }

    /**
     * Keeps the caller's array; null clears this part.
     */
    public void setMenuItemStates(MenuItemState[] menuItemStates) {
        this.menuItemStates = menuItemStates;
    }

    public Banner[] getBanners() {
        return banners;
    }

    public void setBanners(Banner[] banners) {
        this.banners = banners;
    }

    public ru.torteza.reference.adv.Movie[] getMovies() {
        return movies;
    }

    public void setMovies(ru.torteza.reference.adv.Movie[] movies) {
        this.movies = movies;
    }

    public Promo[] getPromos() {
        return promos;
    }

    public void setPromos(Promo[] promos) {
        this.promos = promos;
    }

    public Bonus[] getBonuses() {
        return bonuses;
    }

    public void setBonuses(Bonus[] bonuses) {
        this.bonuses = bonuses;
    }

    public CheckAdv[] getCheckAdvs() {
        return checkAdvs;
    }

    public void setCheckAdvs(CheckAdv[] checkAdvs) {
        this.checkAdvs = checkAdvs;
    }

    public Command[] getCommands() {
        return commands;
    }

    public void setCommands(Command[] commands) {
        this.commands = commands;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public void setUpdateOptions(UpdateOptions updateOptions) {
        this.updateOptions = updateOptions;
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

    /**
     * Returns the stored array itself; writes to its elements change this instance.
     */
    public ServerAddress[] getServerAddresses() {
        return serverAddresses;
    }

    /**
     * Keeps the given array reference; null clears the addresses held here.
     */
    public void setServerAddresses(ServerAddress[] serverAddresses) {
        this.serverAddresses = serverAddresses;
    }

    public ServerUser[] getServerUsers() {
        return serverUsers;
    }

    public void setServerUsers(ServerUser[] serverUsers) {
        this.serverUsers = serverUsers;
    }

    public CurrencyRate[] getCurrencyRates() {
        return currencyRates;
    }

    public void setCurrencyRates(CurrencyRate[] currencyRates) {
        this.currencyRates = currencyRates;
    }

    public ProviderCurrencyRate[] getProviderCurrencyRates() {
        return providerCurrencyRates;
    }

    public void setProviderCurrencyRates(ProviderCurrencyRate[] providerCurrencyRates) {
        this.providerCurrencyRates = providerCurrencyRates;
    }

    public Weather getWeather() {
        return weather;
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    public FraudControlRule[] getFraudControlRules() {
        return fraudControlRules;
    }

    public void setFraudControlRules(FraudControlRule[] fraudControlRules) {
        this.fraudControlRules = fraudControlRules;
    }

    public PointOptions getPointOptions() {
        return pointOptions;
    }

    public void setPointOptions(PointOptions pointOptions) {
        this.pointOptions = pointOptions;
    }

    public Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public PersonalNumber[] getPersonalNumbers() {
        return personalNumbers;
    }

    public void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        this.personalNumbers = personalNumbers;
    }

    /**
     * Returns the stored MenuItem array, or null when none was set.
     */
    public MenuItem[] getChanged() {
        return changed;
    }

    public void setChanged(MenuItem[] changed) {
        this.changed = changed;
    }

    public BINList getBinList() {
        return binList;
    }

    public void setBinList(BINList binList) {
        this.binList = binList;
    }
}
