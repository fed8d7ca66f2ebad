/*
 * One money collection: id, date, device class, menu user, the keeper holding the collected cash,
 * and a payout flag.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Инкассация.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MoneyCollectionStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private Date date;
    private Short deviceClass;
    private Short menuUserId;
    private KeeperStub keeper;
    /**
     * The five-argument constructor does not set payout, so it stays false until setPayout is
     * called.
     */
    private boolean payout;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling; all fields
     * start as null, 0 or false.
     */
    public MoneyCollectionStub() {
    }

    /**
     * Fills every field except payout. The keeper reference is stored, not copied, so later
     * changes to that keeper show through this collection.
     */
    public MoneyCollectionStub(int id, Date date, Short deviceClass, Short menuUserId, KeeperStub keeper) {
        this.id = id;
        this.date = date;
        this.deviceClass = deviceClass;
        this.menuUserId = menuUserId;
        this.keeper = keeper;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(Short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public Short getMenuUserId() {
        return menuUserId;
    }

    public void setMenuUserId(Short menuUserId) {
        this.menuUserId = menuUserId;
    }

    public KeeperStub getKeeper() {
        return keeper;
    }

    public void setKeeper(KeeperStub keeper) {
        this.keeper = keeper;
    }

    public boolean isPayout() {
        return payout;
    }

    public void setPayout(boolean payout) {
        this.payout = payout;
    }
}
