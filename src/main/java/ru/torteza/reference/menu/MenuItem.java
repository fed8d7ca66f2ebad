/*
 * Holds one menu entry: the Service it pays for, its default Commission, hotkey and sort settings,
 * CashUnit settings, schedules and option flags. Besides accessors it offers a copy constructor
 * and an equality rule: items where either id is positive compare by id and service, others by
 * service and commission. hashCode uses the service alone, which every equal pair shares, so
 * hashed collections stay consistent under either rule. Arrays are stored and returned as given,
 * not copied.
 */
package ru.torteza.reference.menu;

import java.io.Serializable;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * Услуга. 
 * <p>
 * Выбор услуги, (и тарифа, если требуется) дает назначение платежа.
 * <p>
 * Параметры для платежа берутся из CashUnit.
 */
public class MenuItem implements Serializable {

    /**
     * Флаг специальной кнопки.
     */
    public static final short FLAG_SPEC_BUTTON     = 0x01;
    /**
     * Попытаться провести платеж онлайн; если не удастся, платеж пойдет
     * в оффлайн.
     */
    public static final short FLAG_ONLINE_ON_FAIL  = 0x02;
    static final long serialVersionUID = 2440727064982518595L;
    private int idMenuItem;
    // Услуга
    private Service service;
    // Комиссия по умолчанию
    private Commission commission;
    // Горячая клавиша
    private boolean hotKey;
    private Short hotkeyPosition;
    private boolean verify;
    /**
     * Спецкнопка: по ней ничего не пускать в проведение
     */
    private boolean specialButton;
    // Сортировка.
    private short sortOrder;
    // Флаги для услуги
    private short flags;
    // Настройки услуги
    private CashUnit[] units;
    // Расписание
    private MenuItemSchedule[] schedules;
    // Скрывать недоступную услугу
    private boolean hideUnactive;
    /**
     * Не ограничивать комиссию по мин/макс
     */
    private boolean ignoreMinMaxCommission;
    /**
     * Профиль оборудования. Если нет, вызывать для всех профилей
     */
    private CashUnitProfile cashUnitProfile;
    /**
     * Boxed, so null stays distinct from 0; unboxing a null rate throws NullPointerException.
     */
    private Integer rate;

    public MenuItem() {
        super();
    }

    /**
     * Shares, rather than clones, service, commission and the units array, so edits to those
     * objects or array elements show in both items. idMenuItem, schedules, hideUnactive,
     * ignoreMinMaxCommission and rate keep their defaults, so a copy of an item with id 5 has id 0
     * and is not equal to it.
     */
    public MenuItem(MenuItem oth) {
        super();
        this.service      = oth.service;
        this.commission   = oth.commission;
        this.hotKey       = oth.hotKey;
        this.hotkeyPosition = oth.hotkeyPosition;
        this.verify       = oth.verify;
        this.specialButton = oth.specialButton;
        this.sortOrder    = oth.sortOrder;
        this.flags        = oth.flags;
        this.units        = oth.units;
        this.cashUnitProfile = oth.cashUnitProfile;
    }

    public int getIdMenuItem() {
        return idMenuItem;
    }

    public void setIdMenuItem(int idMenuItem) {
        this.idMenuItem = idMenuItem;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    public boolean isHotKey() {
        return hotKey;
    }

    public void setHotKey(boolean hotKey) {
        this.hotKey = hotKey;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public CashUnit[] getUnits() {
        return units;
    }

    public void setUnits(CashUnit[] units) {
        this.units = units;
    }

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public boolean isSpecialButton() {
        return specialButton;
    }

    public void setSpecialButton(boolean specialButton) {
        this.specialButton = specialButton;
    }

    public short getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(short sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The FLAG_ constants are the bits 0x01 and 0x02; a value of 0x03 has both set, and one is
     * tested with flags & FLAG_ONLINE_ON_FAIL.
     */
    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public Short getHotkeyPosition() {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(Short hotkeyPosition) {
        this.hotkeyPosition = hotkeyPosition;
    }

    public MenuItemSchedule[] getSchedules() {
        return schedules;
    }

    public void setSchedules(MenuItemSchedule[] schedules) {
        this.schedules = schedules;
    }

    public boolean isHideUnactive() {
        return hideUnactive;
    }

    public void setHideUnactive(boolean hideUnactive) {
        this.hideUnactive = hideUnactive;
    }

    public boolean isIgnoreMinMaxCommission() {
        return ignoreMinMaxCommission;
    }

    public void setIgnoreMinMaxCommission(boolean ignoreMinMaxCommission) {
        this.ignoreMinMaxCommission = ignoreMinMaxCommission;
    }

    public CashUnitProfile getCashUnitProfile() {
        return cashUnitProfile;
    }

    public void setCashUnitProfile(CashUnitProfile cashUnitProfile) {
        this.cashUnitProfile = cashUnitProfile;
    }

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // getClass rather than instanceof, so a subclass instance never equals a plain MenuItem
        // and the relation stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MenuItem other = (MenuItem) obj;
        // When either item has a positive id, the ids and services are compared and commission
        // is ignored. An item with id 0 is then never equal to one with a positive id.
        if (idMenuItem > 0 || other.idMenuItem > 0) {
            return idMenuItem == other.idMenuItem
                    && (this.service == other.service || this.service != null && this.service.equals(other.service));
        }
        // Reached only when neither id is positive; services must match, with null matching null.
        if (this.service != other.service && (this.service == null || !this.service.equals(other.service))) {
            return false;
        }
        // Commission is compared the same way, so two id-0 items with one service and no
        // commission are equal, while unequal commissions make them differ.
        return this.commission == other.commission || this.commission != null && this.commission.equals(other.commission);
    }

    @Override
    public int hashCode() {
        // Only service feeds the hash because both branches of equals require equal services; a
        // null service gives 71 * 7 + 0 = 497, and items sharing a service but not an id share a
        // hash yet stay distinct.
        int hash = 7;
        hash = 71 * hash + (this.service != null ? this.service.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Shows service, commission, sortOrder and cashUnitProfile only, so items differing just
        // in id or flags print alike.
        return "MenuItem["
                + "service=" + service
                + ",comission=" + commission
                + ",sort=" + sortOrder
                + ",cashUnitProfile=" + cashUnitProfile
                + "]";
    }
}
