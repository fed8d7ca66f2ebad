/*
 * Holds every reference table received from the server in one lazily created singleton and
 * persists it as a whole. Each setter stores its value and then calls flush, which rewrites the
 * entire object with Java serialization, so a single field change costs a full file write and
 * sync. getInstance loads the saved object on first use through readData, falling back to an empty
 * instance. Besides plain getters and setters there are two derived operations: filtering personal
 * numbers for a service, and replacing changed menu items in the stored menu tree, which is also
 * followed by a flush.
 */
package ru.torteza.reference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.reference.adv.Banner;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.adv.Movie;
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
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.reference.weather.Weather;
import ru.torteza.srv.connector.ServerAddress;
import ru.torteza.statistic.CashAcceptorStatus;
import ru.torteza.system.util.FileUtil;

/**
 * Справочники терминала, полученные с сервера. Один экземпляр на приложение.
 * Каждое изменение сохраняется в ${terminal.dir}/data/references.obj (сериализация Java) и
 * читается оттуда при первом обращении, так что справочники переживают перезапуск. Версия
 * справочников (0 - справочников нет) записывается последней (QueueAgent).
 */
public class ReferenceManager implements Serializable {

    /**
     * Part of the stored file's compatibility: changing it makes readData fail on existing files,
     * log the error and start from empty references.
     */
    static final long serialVersionUID = 1L;

    /**
     * Static, so it is not part of the serialized state; readData's result is assigned here.
     */
    private static ReferenceManager instance;

    private long version;
    private Dealer dealer;
    private Point point;
    private PointOptions pointOptions;
    private Bank bank;
    private PaymentSystem paymentSystem;
    private CheckAdv[] checkAdvs;
    private HashMap<String, String> serviceOptions;
    private MenuItemState[] menuItemStates;
    private Menu menu;
    private PersonalNumber[] personalNumbers;
    private Banner[] banners;
    private Movie[] movies;
    private Auth auth;
    private UpdateOptions updateOptions;
    private ServerAddress[] serverAddresses;
    private ServerUser[] serverUsers;
    private Promo[] promos;
    private Bonus[] bonuses;
    private CurrencyRate[] currencyRates;
    private ProviderCurrencyRate[] providerCurrencyRates;
    private Weather weather;
    private BINList binList;
    private FraudControlRule[] fraudControlRules;
    private CashAcceptorStatus cashAcceptorStatus;
    /**
     * Saved with the rest, so a lock survives restarts; changed only through updateLockedStatus.
     */
    private boolean locked;

    private ReferenceManager() {
    }

    /**
     * Static synchronized: concurrent first calls load the file once, and every caller shares that
     * single object afterwards.
     */
    public static synchronized ReferenceManager getInstance() throws ReferenceException {
        if (instance == null) {
            instance = readData();
        }
        return instance;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Like every setter here, assigns first and then flushes; flush catches its own errors, so the
     * new value stays in memory even when the write fails.
     */
    public void setVersion(long version) {
        this.version = version;
        flush();
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(Dealer dealer) {
        this.dealer = dealer;
        flush();
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
        flush();
    }

    public PointOptions getPointOptions() {
        return pointOptions;
    }

    public void setPointOptions(PointOptions pointOptions) {
        this.pointOptions = pointOptions;
        flush();
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
        flush();
    }

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
        flush();
    }

    public CheckAdv[] getCheckAdvs() {
        return checkAdvs;
    }

    public void setCheckAdvs(CheckAdv[] checkAdvs) {
        this.checkAdvs = checkAdvs;
        flush();
    }

    public HashMap<String, String> getServiceOptions() {
        return serviceOptions;
    }

    public void setServiceOptions(HashMap<String, String> serviceOptions) {
        this.serviceOptions = serviceOptions;
        flush();
    }

    public MenuItemState[] getMenuItemStates() {
        return menuItemStates;
    }

    public void setMenuItemStates(MenuItemState[] menuItemStates) {
        this.menuItemStates = menuItemStates;
        flush();
    }

    public Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
        flush();
    }

    public PersonalNumber[] getPersonalNumbers() {
        return personalNumbers;
    }

    public void setPersonalNumbers(PersonalNumber[] personalNumbers) {
        this.personalNumbers = personalNumbers;
        flush();
    }

    public Banner[] getBanners() {
        return banners;
    }

    public void setBanners(Banner[] banners) {
        this.banners = banners;
        flush();
    }

    public Movie[] getMovies() {
        return movies;
    }

    public void setMovies(Movie[] movies) {
        this.movies = movies;
        flush();
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
        flush();
    }

    public UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public void setUpdateOptions(UpdateOptions updateOptions) {
        this.updateOptions = updateOptions;
        flush();
    }

    public ServerAddress[] getServerAddresses() {
        return serverAddresses;
    }

    public void setServerAddresses(ServerAddress[] serverAddresses) {
        this.serverAddresses = serverAddresses;
        flush();
    }

    public ServerUser[] getServerUsers() {
        return serverUsers;
    }

    public void setServerUsers(ServerUser[] serverUsers) {
        this.serverUsers = serverUsers;
        flush();
    }

    public Promo[] getPromos() {
        return promos;
    }

    public void setPromos(Promo[] promos) {
        this.promos = promos;
        flush();
    }

    public Bonus[] getBonuses() {
        return bonuses;
    }

    public void setBonuses(Bonus[] bonuses) {
        this.bonuses = bonuses;
        flush();
    }

    public CurrencyRate[] getCurrencyRates() {
        return currencyRates;
    }

    public void setCurrencyRates(CurrencyRate[] currencyRates) {
        this.currencyRates = currencyRates;
        flush();
    }

    public ProviderCurrencyRate[] getProviderCurrencyRates() {
        return providerCurrencyRates;
    }

    public void setProviderCurrencyRates(ProviderCurrencyRate[] providerCurrencyRates) {
        this.providerCurrencyRates = providerCurrencyRates;
        flush();
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
        flush();
    }

    public void setBinList(BINList binList) {
        this.binList = binList;
        flush();
    }

    public FraudControlRule[] getFraudControlRules() {
        return fraudControlRules;
    }

    public void setFraudControlRules(FraudControlRule[] fraudControlRules) {
        this.fraudControlRules = fraudControlRules;
        flush();
    }

    public CashAcceptorStatus getCashAcceptorStatus() {
        return cashAcceptorStatus;
    }

    public void setCashAcceptorStatus(CashAcceptorStatus cashAcceptorStatus) {
        this.cashAcceptorStatus = cashAcceptorStatus;
        flush();
    }

    /**
     * Блокировка терминала сервером (бит BLOCKED удаленного статуса), сохраняется между запусками.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Writes only when the value changes, so repeated reports of the same status cause no disk
     * write.
     */
    public void updateLockedStatus(boolean locked) {
        if (this.locked != locked) {
            this.locked = locked;
            flush();
        }
    }

    /**
     * Персональные номера, относящиеся к услуге: для ее номера, для ее типа услуг и общие (услуга
     * 0 без типа). Null, если номеров нет.
     */
    public PersonalNumber[] getPersonalNumbers(Service service) {
        // A null list or null service returns the stored array unfiltered.
        if (personalNumbers == null || service == null) {
            return personalNumbers;
        }
        List<PersonalNumber> res = new ArrayList<PersonalNumber>();
        for (PersonalNumber pn : personalNumbers) {
            // A number is kept when it is bound to this service id, to the service's type, or to
            // neither. Example for service 5 of type 3: (5, null), (0, 3), (7, 3) and (0, null)
            // are kept, while (7, null) and (7, 4) are dropped. Type ids are compared with equals,
            // so a service without a type matches only by id or as general.
            if (pn.getService() == service.getId()
                    || (pn.getServiceTypeId() != null && pn.getServiceTypeId().equals(service.getServiceTypeId()))
                    || (pn.getService() == 0 && pn.getServiceTypeId() == null)) {
                res.add(pn);
            }
        }
        // If the list exists but nothing matches, the result is an empty array rather than null.
        return res.toArray(new PersonalNumber[res.size()]);
    }

    /**
     * Заменяет в текущем меню пункты с теми же номерами (idMenuItem) на измененные.
     */
    public void updateChangedMenuItems(MenuItem[] changed) {
        // Without a menu or changes nothing is written.
        if (menu == null || changed == null) {
            return;
        }
        // Items are replaced inside the menu's own arrays, so the change is visible to anyone
        // holding this menu before flush saves it.
        replaceItems(menu.getTypes(), changed);
        flush();
    }

    /**
     * Walks the type tree depth first, recursing into nested types even when a level has no items.
     * Each item is checked against every changed item, so if changed holds the same id twice the
     * later one wins. Null entries on either side are skipped, and changed items with unknown ids
     * are not added.
     */
    private static void replaceItems(ServiceType[] types, MenuItem[] changed) {
        if (types == null) {
            return;
        }
        for (ServiceType st : types) {
            MenuItem[] items = st.getMenuItems();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    for (MenuItem ch : changed) {
                        if (items[i] != null && ch != null && items[i].getIdMenuItem() == ch.getIdMenuItem()) {
                            items[i] = ch;
                        }
                    }
                }
            }
            replaceItems(st.getTypes(), changed);
        }
    }

    private static File getFile() {
        String dir = SystemProp.getTerminalDir();
        // For terminal dir /opt/term this gives /opt/term/data/references.obj on Unix. It is null
        // when the directory property is unset, which disables persistence.
        return dir == null ? null : new File(dir + File.separator + "data" + File.separator + "references.obj");
    }

    /**
     * Нет файла или он не читается - пустые справочники (версия 0), их запросят с сервера.
     */
    private static ReferenceManager readData() {
        Logger log = Logger.getLogger("app");
        File file = getFile();
        if (file != null && file.isFile()) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                // A corrupt file, or one written by an incompatible class version, throws, is
                // logged, and ends in an empty instance. A readable object of another type also
                // gives an empty one, without a log entry.
                Object obj = ois.readObject();
                if (obj instanceof ReferenceManager) {
                    return (ReferenceManager) obj;
                }
            } catch (Exception ex) {
                log.error("Ошибка чтения справочников", ex);
            } finally {
                // Closing the object stream also closes the file stream beneath it; the file
                // stream is closed directly only when the object stream was never created. Close
                // errors are ignored.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                    }
                } else {
                    FileUtil.close(fis);
                }
            }
        }
        // A fresh instance has version 0, every table null and locked false.
        return new ReferenceManager();
    }

    /**
     * Без terminal.dir справочники живут только в памяти. Ошибки записи только пишутся в лог.
     */
    private synchronized void flush() {
        // Runs under the instance lock, so concurrent setters write the file one after another
        // rather than interleaved.
        File file = getFile();
        if (file == null) {
            return;
        }
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            // The path goes through FileUtil.checkFile before opening; the stream then replaces
            // the previous file contents.
            fos = new FileOutputStream(FileUtil.checkFile(file.getPath()));
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            // Object stream buffers are pushed to the file stream, then sync forces the bytes to
            // the storage device before close, so a completed flush survives power loss.
            oos.flush();
            fos.getFD().sync();
        } catch (Exception ex) {
            Logger.getLogger("app").error("Ошибка записи справочников", ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            } else {
                FileUtil.close(fos);
            }
        }
    }
}
