/*
 * Menu item as delivered to a terminal: item id, commission and service objects, hotkey and button
 * flags, ordering, schedules, accepted cash units, a cash unit profile and an optional rate. The
 * fields carry state only; each getter returns the stored reference, each setter replaces it, and
 * JAXB reads the fields directly.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * Пункт меню.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MenuItemStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private int idMenuItem;
    /**
     * Commission and Service are held as whole objects rather than ids, so the item carries their
     * full marshalled content.
     */
    private Commission commission;
    /**
     * hotKey and hotkeyPosition are separate fields, so a true hotKey with a null position, or the
     * reverse, is accepted as is.
     */
    private boolean hotKey;
    private Short hotkeyPosition;
    private boolean verify;
    private boolean specialButton;
    /**
     * flags is a raw short, and this class interprets none of its bits.
     */
    private short flags;
    /**
     * sortOrder is a short, so values above 32767 cannot be represented.
     */
    private short sortOrder;
    private Service service;
    /**
     * schedules and units are arrays stored and returned by reference; an empty array and null
     * both pass through unchanged.
     */
    private ru.torteza.reference.menu.MenuItemSchedule[] schedules;
    private boolean hideUnactive;
    private CashUnitStub[] units;
    /**
     * verify, specialButton, hideUnactive and ignoreMinMaxCommission are primitive booleans that
     * default to false and are always written.
     */
    private boolean ignoreMinMaxCommission;
    private CashUnitProfileStub cashUnitProfile;
    /**
     * rate is an Integer, so null means no rate and is omitted, which is not the same as 0.
     */
    private Integer rate;

    public MenuItemStub() {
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

    public Short getHotkeyPosition() {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(Short hotkeyPosition) {
        this.hotkeyPosition = hotkeyPosition;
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

    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public short getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(short sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public ru.torteza.reference.menu.MenuItemSchedule[] getSchedules() {
        return schedules;
    }

    public void setSchedules(ru.torteza.reference.menu.MenuItemSchedule[] schedules) {
        this.schedules = schedules;
    }

    public boolean isHideUnactive() {
        return hideUnactive;
    }

    public void setHideUnactive(boolean hideUnactive) {
        this.hideUnactive = hideUnactive;
    }

    public CashUnitStub[] getUnits() {
        return units;
    }

    public void setUnits(CashUnitStub[] units) {
        this.units = units;
    }

    public boolean isIgnoreMinMaxCommission() {
        return ignoreMinMaxCommission;
    }

    public void setIgnoreMinMaxCommission(boolean ignoreMinMaxCommission) {
        this.ignoreMinMaxCommission = ignoreMinMaxCommission;
    }

    public CashUnitProfileStub getCashUnitProfile() {
        return cashUnitProfile;
    }

    public void setCashUnitProfile(CashUnitProfileStub cashUnitProfile) {
        this.cashUnitProfile = cashUnitProfile;
    }

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }
}
