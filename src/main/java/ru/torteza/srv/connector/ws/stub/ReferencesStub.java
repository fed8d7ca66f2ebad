/*
 * Holds one snapshot of reference data sent from the server. The snapshot has a version number,
 * single objects for dealer, point, bank, payment system, auth, update options, weather, point
 * options, menu and BIN list, and arrays for each repeated kind. Because of field access, JAXB
 * binds every non-static field directly, so renaming or retyping a field changes the XML, while
 * the getters and setters affect only Java code. The getters return the stored references without
 * copying, so callers share the arrays and the map with this object. After the no-arg constructor,
 * every field is null or 0 until set.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Справочники с сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReferencesStub implements Serializable {

    /**
     * Kept fixed so that streams written by one build of this class can be read by another as long
     * as the field changes are compatible; changing the value makes older streams fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so a snapshot whose version was never set reads as 0, and a reader cannot
     * tell that apart from a real 0.
     */
    private long version;
    private ru.torteza.reference.point.Dealer dealer;
    private ru.torteza.reference.point.Point point;
    /**
     * Declared as HashMap rather than Map, so the setter accepts only a HashMap; keys and values
     * are plain strings.
     */
    private HashMap<String, String> serviceOptions;
    /**
     * The repeated kinds are kept as arrays; nothing here turns null into an empty array, so code
     * that reads them must handle both.
     */
    private ru.torteza.reference.menu.MenuItemState[] menuItemStates;
    private ru.torteza.reference.adv.Banner[] banners;
    private ru.torteza.reference.adv.Movie[] movies;
    private ru.torteza.reference.adv.Promo[] promo;
    private ru.torteza.reference.adv.Bonus[] bonus;
    private ru.torteza.reference.adv.CheckAdv[] checkAdvs;
    /**
     * Command objects from the API package travel in the same snapshot as the reference data.
     */
    private ru.torteza.srv.api.command.Command[] commands;
    private ru.torteza.reference.email.Auth auth;
    private ru.torteza.reference.updater.UpdateOptions updateOptions;
    private ru.torteza.reference.point.Bank bank;
    private ru.torteza.reference.point.PaymentSystem paymentSystem;
    private ru.torteza.srv.connector.ServerAddress[] serverAddresses;
    private ru.torteza.reference.point.ServerUser[] secretMenuUsers;
    private ru.torteza.reference.currency.CurrencyRate[] currencyRates;
    private ru.torteza.reference.currency.ProviderCurrencyRate[] providerCurrencyRates;
    private ru.torteza.reference.weather.Weather weather;
    /**
     * From here on, stub types from this package sit beside domain types from other packages.
     */
    private FraudControlRuleStub[] fraudControlRules;
    private PointOptionsStub pointOptions;
    private MenuStub menuItems;
    private ru.torteza.reference.bwlist.PersonalNumber[] personalNumbers;
    /**
     * A separate MenuItemStub array, apart from the MenuStub held in menuItems.
     */
    private MenuItemStub[] changed;
    private BINListStub binList;

    /**
     * No-arg constructor that JAXB needs in order to create the object before it fills the fields.
     */
    public ReferencesStub() {
    }

    public long getVersion() {
        return version;
    }

    /**
     * Stores the value as given; no check against the previous version is made here.
     */
    public void setVersion(long version) {
        this.version = version;
    }

    public ru.torteza.reference.point.Dealer getDealer() {
        return dealer;
    }

    public void setDealer(ru.torteza.reference.point.Dealer dealer) {
        this.dealer = dealer;
    }

    public ru.torteza.reference.point.Point getPoint() {
        return point;
    }

    public void setPoint(ru.torteza.reference.point.Point point) {
        this.point = point;
    }

    /**
     * Returns the live map, so entries the caller puts or removes change this snapshot.
     */
    public HashMap<String, String> getServiceOptions() {
        return serviceOptions;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes made through that
     * reference show up here.
     */
    public void setServiceOptions(HashMap<String, String> serviceOptions) {
        this.serviceOptions = serviceOptions;
    }

    /**
     * Returns the stored array itself; writing into its slots changes this snapshot.
     */
    public ru.torteza.reference.menu.MenuItemState[] getMenuItemStates() {
        return menuItemStates;
    }

    public void setMenuItemStates(ru.torteza.reference.menu.MenuItemState[] menuItemStates) {
        this.menuItemStates = menuItemStates;
    }

    public ru.torteza.reference.adv.Banner[] getBanners() {
        return banners;
    }

    public void setBanners(ru.torteza.reference.adv.Banner[] banners) {
        this.banners = banners;
    }

    public ru.torteza.reference.adv.Movie[] getMovies() {
        return movies;
    }

    public void setMovies(ru.torteza.reference.adv.Movie[] movies) {
        this.movies = movies;
    }

    public ru.torteza.reference.adv.Promo[] getPromo() {
        return promo;
    }

    public void setPromo(ru.torteza.reference.adv.Promo[] promo) {
        this.promo = promo;
    }

    public ru.torteza.reference.adv.Bonus[] getBonus() {
        return bonus;
    }

    public void setBonus(ru.torteza.reference.adv.Bonus[] bonus) {
        this.bonus = bonus;
    }

    public ru.torteza.reference.adv.CheckAdv[] getCheckAdvs() {
        return checkAdvs;
    }

    public void setCheckAdvs(ru.torteza.reference.adv.CheckAdv[] checkAdvs) {
        this.checkAdvs = checkAdvs;
    }

    public ru.torteza.srv.api.command.Command[] getCommands() {
        return commands;
    }

    /**
     * Stores the array as given, null included.
     */
    public void setCommands(ru.torteza.srv.api.command.Command[] commands) {
        this.commands = commands;
    }

    public ru.torteza.reference.email.Auth getAuth() {
        return auth;
    }

    public void setAuth(ru.torteza.reference.email.Auth auth) {
        this.auth = auth;
    }

    public ru.torteza.reference.updater.UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public void setUpdateOptions(ru.torteza.reference.updater.UpdateOptions updateOptions) {
        this.updateOptions = updateOptions;
    }

    public ru.torteza.reference.point.Bank getBank() {
        return bank;
    }

    public void setBank(ru.torteza.reference.point.Bank bank) {
        this.bank = bank;
    }

    public ru.torteza.reference.point.PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(ru.torteza.reference.point.PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public ru.torteza.srv.connector.ServerAddress[] getServerAddresses() {
        return serverAddresses;
    }

    public void setServerAddresses(ru.torteza.srv.connector.ServerAddress[] serverAddresses) {
        this.serverAddresses = serverAddresses;
    }

    /**
     * Returns the stored ServerUser array as is, with no filtering.
     */
    public ru.torteza.reference.point.ServerUser[] getSecretMenuUsers() {
        return secretMenuUsers;
    }

    public void setSecretMenuUsers(ru.torteza.reference.point.ServerUser[] secretMenuUsers) {
        this.secretMenuUsers = secretMenuUsers;
    }

    public ru.torteza.reference.currency.CurrencyRate[] getCurrencyRates() {
        return currencyRates;
    }

    public void setCurrencyRates(ru.torteza.reference.currency.CurrencyRate[] currencyRates) {
        this.currencyRates = currencyRates;
    }

    public ru.torteza.reference.currency.ProviderCurrencyRate[] getProviderCurrencyRates() {
        return providerCurrencyRates;
    }

    public void setProviderCurrencyRates(ru.torteza.reference.currency.ProviderCurrencyRate[] providerCurrencyRates) {
        this.providerCurrencyRates = providerCurrencyRates;
    }

    public ru.torteza.reference.weather.Weather getWeather() {
        return weather;
    }

    public void setWeather(ru.torteza.reference.weather.Weather weather) {
        this.weather = weather;
    }

    public FraudControlRuleStub[] getFraudControlRules() {
        return fraudControlRules;
    }

    public void setFraudControlRules(FraudControlRuleStub[] fraudControlRules) {
        this.fraudControlRules = fraudControlRules;
    }

    public PointOptionsStub getPointOptions() {
        return pointOptions;
    }

    public void setPointOptions(PointOptionsStub pointOptions) {
        this.pointOptions = pointOptions;
    }

    public MenuStub getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(MenuStub menuItems) {
        this.menuItems = menuItems;
    }

    /**
     * Returns the stored PersonalNumber array; null if it was never set.
     */
    public ru.torteza.reference.bwlist.PersonalNumber[] getPersonalNumbers() {
        return personalNumbers;
    }

    public void setPersonalNumbers(ru.torteza.reference.bwlist.PersonalNumber[] personalNumbers) {
        this.personalNumbers = personalNumbers;
    }

    public MenuItemStub[] getChanged() {
        return changed;
    }

    /**
     * Replaces the array reference only; the MenuStub in menuItems is not touched.
     */
    public void setChanged(MenuItemStub[] changed) {
        this.changed = changed;
    }

    public BINListStub getBinList() {
        return binList;
    }

    /**
     * Stores the BINListStub reference as given; null clears it.
     */
    public void setBinList(BINListStub binList) {
        this.binList = binList;
    }
}
