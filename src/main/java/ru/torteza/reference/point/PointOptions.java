/*
 * A JAXB-bound set of terminal options. Most fields are XML attributes; the cash unit array,
 * transport type, locking actions and cash unit profile are child elements. An instance is built
 * either by JAXB, through the no-arg constructor and direct field access, or by the nine-argument
 * constructor followed by setters for the rest. Any attribute missing from the XML leaves its
 * field at 0, false or null, so callers see 0 and false as the default case. Getters return stored
 * references directly, so the arrays and the profile are shared with whoever holds this object.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitProfile;

/**
 * Параметры точки из справочников. Шаблоны чека и инкассации не заданы (null) - печать идет
 * типовым шаблоном.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PointOptions")
public class PointOptions implements Serializable {

    static final long serialVersionUID = 1L;
    @XmlAttribute(name = "useFiscalDepartments")
    private boolean useFiscalDepartments;
    /**
     * An unset attribute leaves this null, which per the class comment selects the standard check
     * template; the same holds for inkassRender below.
     */
    @XmlAttribute(name = "checkRender")
    private String checkRender;
    @XmlAttribute(name = "inkassRender")
    private String inkassRender;

    /**
     * The three queue values are plain ints, so an absent attribute reads as 0, and no range check
     * is made here or in the constructor.
     */
    @XmlAttribute(name = "queueSize")
    private int queueSize;
    @XmlAttribute(name = "queueTimeout")
    private int queueTimeout;
    @XmlAttribute(name = "queueScanTimeout")
    private int queueScanTimeout;
    /**
     * playSound, showCommission and showOutcome are booleans the constructor sets; the boolean
     * fields it doesn't take start as false.
     */
    @XmlAttribute(name = "playSound")
    private boolean playSound;
    /**
     * The constructor stores the caller's array as given, and getUnits returns that same array, so
     * changes to its slots are seen on both sides.
     */
    private CashUnit[] units;
    @XmlAttribute(name = "showCommission")
    private boolean showCommission;
    @XmlAttribute(name = "showOutcome")
    private boolean showOutcome;
    /**
     * An enum element bound by constant name, such as Https; it stays null when the element is
     * absent.
     */
    private TransportType transportType;
    @XmlAttribute(name = "balanceTimeout")
    private int balanceTimeout;
    /**
     * Read and written through isUseNightMode and setUseNightMode; it is false when the attribute
     * is missing.
     */
    @XmlAttribute(name = "useNightMode")
    private boolean useNightMode;
    @XmlAttribute(name = "language")
    private String language;
    @XmlAttribute(name = "languages")
    private String languages;
    @XmlAttribute(name = "collectionStrategy")
    private int collectionStrategy;
    @XmlAttribute(name = "collectionStrategy2")
    private int collectionStrategy2;
    @XmlAttribute(name = "workWithBrokenFiscal")
    private boolean workWithBrokenFiscal;
    /**
     * The connection and reboot timeouts are plain ints with no unit given here. An absent
     * attribute yields 0, so callers must decide what 0 means.
     */
    @XmlAttribute(name = "disconnectTimeout")
    private int disconnectTimeout;
    @XmlAttribute(name = "connectTimeout")
    private int connectTimeout;
    @XmlAttribute(name = "rebootTimeout")
    private int rebootTimeout;
    @XmlAttribute(name = "guiMenuTimeout")
    private int guiMenuTimeout;
    @XmlAttribute(name = "guiProcessTimeout")
    private int guiProcessTimeout;
    @XmlAttribute(name = "maxPackageSize")
    private int maxPackageSize;
    /**
     * Boolean switches like this one read false when the attribute is missing, so the XML has to
     * turn each one on explicitly.
     */
    @XmlAttribute(name = "showCashback")
    private boolean showCashback;
    @XmlAttribute(name = "checkTouchScreen")
    private boolean checkTouchScreen;
    @XmlAttribute(name = "printZreportWhileBufferIsFull")
    private boolean printZreportWhileBufferIsFull;
    @XmlAttribute(name = "printZreportWhileBufferIsNotSupported")
    private boolean printZreportWhileBufferIsNotSupported;
    /**
     * The three change settings are ints set only by setters or JAXB, and each reads 0 when its
     * attribute is missing.
     */
    @XmlAttribute(name = "changeCoinLimit")
    private int changeCoinLimit;
    @XmlAttribute(name = "changeRestLimit")
    private int changeRestLimit;
    @XmlAttribute(name = "changeRestPercent")
    private int changeRestPercent;
    @XmlAttribute(name = "notConnectedMinute")
    private int notConnectedMinute;
    @XmlAttribute(name = "notConnectedTry")
    private int notConnectedTry;
    @XmlAttribute(name = "notPaymentRebootTimeout")
    private int notPaymentRebootTimeout;
    /**
     * Bound as child elements like units. setLockingActions and getLockingActions store and return
     * the array as it is, without copying it.
     */
    private DeviceLockingAction[] lockingActions;
    /**
     * setCashUnitProfile replaces this whole object, and getCashUnitProfile returns the stored
     * object itself.
     */
    private CashUnitProfile cashUnitProfile;
    /**
     * 1 - предупреждать о скором конце бумаги.
     */
    @XmlAttribute(name = "paperWarning")
    private int paperWarning;

    /**
     * JAXB needs this no-arg constructor.
     */
    public PointOptions() {
    }

    /**
     * Fills the queue, sound, cash unit, display and transport fields; everything else keeps its
     * default. Render templates therefore stay null and timeouts stay 0 until setters run.
     */
    public PointOptions(int queueSize, int queueTimeout, int queueScanTimeout, boolean playSound, CashUnit[] units,
            boolean showCommission, boolean showOutcome, boolean paperWarning, TransportType transportType) {
        this.queueSize = queueSize;
        this.queueTimeout = queueTimeout;
        this.queueScanTimeout = queueScanTimeout;
        this.playSound = playSound;
        this.units = units;
        this.showCommission = showCommission;
        this.showOutcome = showOutcome;
        // The boolean is stored as an int flag: true becomes 1 and false becomes 0, matching the
        // field's documented value 1.
        this.paperWarning = paperWarning ? 1 : 0;
        this.transportType = transportType;
    }

    public boolean isUseFiscalDepartments() {
        return useFiscalDepartments;
    }

    public String getCheckRender() {
        return checkRender;
    }

    public String getInkassRender() {
        return inkassRender;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getQueueTimeout() {
        return queueTimeout;
    }

    public int getQueueScanTimeout() {
        return queueScanTimeout;
    }

    public CashUnit[] getUnits() {
        return units;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    /**
     * These setters let code that used the constructor fill the remaining options one by one; each
     * one only assigns its field.
     */
    public void setBalanceTimeout(int balanceTimeout) {
        this.balanceTimeout = balanceTimeout;
    }

    public boolean isUseNightMode() {
        return useNightMode;
    }

    public void setUseNightMode(boolean useNightMode) {
        this.useNightMode = useNightMode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setCollectionStrategy(int collectionStrategy) {
        this.collectionStrategy = collectionStrategy;
    }

    public int getCollectionStrategy2() {
        return collectionStrategy2;
    }

    public void setCollectionStrategy2(int collectionStrategy2) {
        this.collectionStrategy2 = collectionStrategy2;
    }

    public boolean isWorkWithBrokenFiscal() {
        return workWithBrokenFiscal;
    }

    public void setWorkWithBrokenFiscal(boolean workWithBrokenFiscal) {
        this.workWithBrokenFiscal = workWithBrokenFiscal;
    }

    public int getDisconnectTimeout() {
        return disconnectTimeout;
    }

    public void setDisconnectTimeout(int disconnectTimeout) {
        this.disconnectTimeout = disconnectTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getRebootTimeout() {
        return rebootTimeout;
    }

    public void setRebootTimeout(int rebootTimeout) {
        this.rebootTimeout = rebootTimeout;
    }

    public void setGuiMenuTimeout(int guiMenuTimeout) {
        this.guiMenuTimeout = guiMenuTimeout;
    }

    public int getGuiProcessTimeout() {
        return guiProcessTimeout;
    }

    public void setGuiProcessTimeout(int guiProcessTimeout) {
        this.guiProcessTimeout = guiProcessTimeout;
    }

    public int getMaxPackageSize() {
        return maxPackageSize;
    }

    public void setMaxPackageSize(int maxPackageSize) {
        this.maxPackageSize = maxPackageSize;
    }

    public void setShowCashback(boolean showCashback) {
        this.showCashback = showCashback;
    }

    public boolean isCheckTouchScreen() {
        return checkTouchScreen;
    }

    public void setCheckTouchScreen(boolean checkTouchScreen) {
        this.checkTouchScreen = checkTouchScreen;
    }

    public void setPrintZreportWhileBufferIsFull(boolean printZreportWhileBufferIsFull) {
        this.printZreportWhileBufferIsFull = printZreportWhileBufferIsFull;
    }

    public void setPrintZreportWhileBufferIsNotSupported(boolean printZreportWhileBufferIsNotSupported) {
        this.printZreportWhileBufferIsNotSupported = printZreportWhileBufferIsNotSupported;
    }

    public void setChangeCoinLimit(int changeCoinLimit) {
        this.changeCoinLimit = changeCoinLimit;
    }

    public void setChangeRestLimit(int changeRestLimit) {
        this.changeRestLimit = changeRestLimit;
    }

    public void setChangeRestPercent(int changeRestPercent) {
        this.changeRestPercent = changeRestPercent;
    }

    public int getNotConnectedMinute() {
        return notConnectedMinute;
    }

    public void setNotConnectedMinute(int notConnectedMinute) {
        this.notConnectedMinute = notConnectedMinute;
    }

    public int getNotConnectedTry() {
        return notConnectedTry;
    }

    public void setNotConnectedTry(int notConnectedTry) {
        this.notConnectedTry = notConnectedTry;
    }

    /**
     * Getters for the remaining connection and reboot counters return the stored ints unchanged,
     * with no defaulting.
     */
    public int getNotPaymentRebootTimeout() {
        return notPaymentRebootTimeout;
    }

    public void setNotPaymentRebootTimeout(int notPaymentRebootTimeout) {
        this.notPaymentRebootTimeout = notPaymentRebootTimeout;
    }

    public DeviceLockingAction[] getLockingActions() {
        return lockingActions;
    }

    public void setLockingActions(DeviceLockingAction[] lockingActions) {
        this.lockingActions = lockingActions;
    }

    public CashUnitProfile getCashUnitProfile() {
        return cashUnitProfile;
    }

    public void setCashUnitProfile(CashUnitProfile cashUnitProfile) {
        this.cashUnitProfile = cashUnitProfile;
    }

    /**
     * Returns the raw int, so a value set by JAXB may be something other than 0 or 1; only the
     * constructor limits it to those two.
     */
    public int getPaperWarning() {
        return paperWarning;
    }

    /**
     * These three setters cover fields the constructor doesn't take: the fiscal-department flag
     * and the two render templates.
     */
    public void setUseFiscalDepartments(boolean useFiscalDepartments) {
        this.useFiscalDepartments = useFiscalDepartments;
    }

    public void setCheckRender(String checkRender) {
        this.checkRender = checkRender;
    }

    public void setInkassRender(String inkassRender) {
        this.inkassRender = inkassRender;
    }
}
