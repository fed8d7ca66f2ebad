/*
 * Point settings for transport: queue, timeout, display, language, fiscal, change and connection
 * options, accepted cash units, device locking actions and a cash unit profile. Values arrive one
 * field at a time through setters, through JAXB writing the fields directly, or in bulk from a
 * PointOptions object via the converting constructor. That constructor fills only some of the
 * fields, so a caller using it must set the rest separately or accept defaults of 0, false and
 * null.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Настройки точки.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PointOptionsStub implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The converting constructor copies the three queue settings from PointOptions.
     */
    private int queueSize;
    /**
     * int fields are always marshalled, so an unset timeout or size is sent as 0 rather than
     * omitted.
     */
    private int queueTimeout;
    private int queueScanTimeout;
    /**
     * The converting constructor does not copy playSound, so it stays false unless setPlaySound is
     * called.
     */
    private boolean playSound;
    /**
     * units, like lockingActions, is an array stored and returned by reference; the converting
     * constructor does not fill it.
     */
    private CashUnitStub[] units;
    /**
     * The converting constructor leaves showCommission and showOutcome false.
     */
    private boolean showCommission;
    private boolean showOutcome;
    /**
     * paperWarning is a boolean here while PointOptions gives a number; the constructor maps 0 to
     * false and any other value to true.
     */
    private boolean paperWarning;
    private ru.torteza.reference.point.TransportType transportType;
    /**
     * balanceTimeout is not copied from PointOptions and stays 0 after the converting constructor.
     */
    private int balanceTimeout;
    /**
     * useNightMode is copied from PointOptions through isUseNightMode.
     */
    private boolean useNightMode;
    /**
     * language and languages are both Strings, and the converting constructor leaves both null.
     */
    private String language;
    private String languages;
    /**
     * Only collectionStrategy2 comes from PointOptions; collectionStrategy stays 0 after the
     * converting constructor.
     */
    private int collectionStrategy;
    private int collectionStrategy2;
    /**
     * workWithBrokenFiscal and useFiscalDepartments are copied directly from the matching
     * PointOptions booleans.
     */
    private boolean workWithBrokenFiscal;
    private boolean useFiscalDepartments;
    /**
     * checkRender and inkassRender are copied as strings from PointOptions.
     */
    private String checkRender;
    private String inkassRender;
    /**
     * The connect, disconnect and reboot timeouts are copied from PointOptions unchanged, with no
     * unit conversion.
     */
    private int disconnectTimeout;
    private int connectTimeout;
    private int rebootTimeout;
    /**
     * guiProcessTimeout is copied but guiMenuTimeout is not, so guiMenuTimeout is 0 after the
     * converting constructor.
     */
    private int guiMenuTimeout;
    private int guiProcessTimeout;
    /**
     * maxPackageSize is an int copied from PointOptions with no bounds check here.
     */
    private int maxPackageSize;
    /**
     * showCashback stays false after the converting constructor.
     */
    private boolean showCashback;
    /**
     * checkTouchScreen is one of the booleans the converting constructor copies.
     */
    private boolean checkTouchScreen;
    /**
     * The converting constructor leaves both Z-report flags false.
     */
    private boolean printZreportWhileBufferIsFull;
    private boolean printZreportWhileBufferIsNotSupported;
    /**
     * The three change limits are not copied from PointOptions and stay 0 until set.
     */
    private int changeCoinLimit;
    private int changeRestLimit;
    private int changeRestPercent;
    /**
     * notConnectedMinute, notConnectedTry and notPaymentRebootTimeout are all copied from
     * PointOptions.
     */
    private int notConnectedMinute;
    private int notConnectedTry;
    private int notPaymentRebootTimeout;
    private ru.torteza.reference.point.DeviceLockingAction[] lockingActions;
    /**
     * cashUnitProfile stays null after the converting constructor, and JAXB then leaves it out of
     * the XML.
     */
    private CashUnitProfileStub cashUnitProfile;

    /**
     * No-argument constructor used by JAXB and by callers that fill every field through setters;
     * all fields start at 0, false or null.
     */
    public PointOptionsStub() {
    }

    /**
     * Опции точки из справочников, для выгрузки в web-интерфейс (поля, которые PointOptions
     * отдает).
     */
    public PointOptionsStub(ru.torteza.reference.point.PointOptions po) {
        // A null po fails here with a NullPointerException before any field is set.
        this.queueSize = po.getQueueSize();
        this.queueTimeout = po.getQueueTimeout();
        this.queueScanTimeout = po.getQueueScanTimeout();
        // Example: a getPaperWarning() result of 0 gives false, while 1 or 5 gives true.
        this.paperWarning = po.getPaperWarning() != 0;
        // transportType and lockingActions keep whatever objects PointOptions returns; the
        // constructor makes no copy of them.
        this.transportType = po.getTransportType();
        this.useNightMode = po.isUseNightMode();
        this.collectionStrategy2 = po.getCollectionStrategy2();
        this.workWithBrokenFiscal = po.isWorkWithBrokenFiscal();
        this.useFiscalDepartments = po.isUseFiscalDepartments();
        this.checkRender = po.getCheckRender();
        this.inkassRender = po.getInkassRender();
        this.disconnectTimeout = po.getDisconnectTimeout();
        this.connectTimeout = po.getConnectTimeout();
        this.rebootTimeout = po.getRebootTimeout();
        this.guiProcessTimeout = po.getGuiProcessTimeout();
        this.maxPackageSize = po.getMaxPackageSize();
        this.checkTouchScreen = po.isCheckTouchScreen();
        this.notConnectedMinute = po.getNotConnectedMinute();
        this.notConnectedTry = po.getNotConnectedTry();
        this.notPaymentRebootTimeout = po.getNotPaymentRebootTimeout();
        // Fields not assigned above keep their defaults: playSound, units, showCommission,
        // showOutcome, balanceTimeout, language, languages, collectionStrategy, guiMenuTimeout,
        // showCashback, both Z-report flags, the three change limits and cashUnitProfile.
        this.lockingActions = po.getLockingActions();
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getQueueTimeout() {
        return queueTimeout;
    }

    public void setQueueTimeout(int queueTimeout) {
        this.queueTimeout = queueTimeout;
    }

    public int getQueueScanTimeout() {
        return queueScanTimeout;
    }

    public void setQueueScanTimeout(int queueScanTimeout) {
        this.queueScanTimeout = queueScanTimeout;
    }

    public boolean isPlaySound() {
        return playSound;
    }

    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    public CashUnitStub[] getUnits() {
        return units;
    }

    /**
     * Setting units replaces the array reference, so later edits to the caller's array show
     * through this object.
     */
    public void setUnits(CashUnitStub[] units) {
        this.units = units;
    }

    public boolean isShowCommission() {
        return showCommission;
    }

    public void setShowCommission(boolean showCommission) {
        this.showCommission = showCommission;
    }

    public boolean isShowOutcome() {
        return showOutcome;
    }

    public void setShowOutcome(boolean showOutcome) {
        this.showOutcome = showOutcome;
    }

    public boolean isPaperWarning() {
        return paperWarning;
    }

    public void setPaperWarning(boolean paperWarning) {
        this.paperWarning = paperWarning;
    }

    public ru.torteza.reference.point.TransportType getTransportType() {
        return transportType;
    }

    public void setTransportType(ru.torteza.reference.point.TransportType transportType) {
        this.transportType = transportType;
    }

    public int getBalanceTimeout() {
        return balanceTimeout;
    }

    public void setBalanceTimeout(int balanceTimeout) {
        this.balanceTimeout = balanceTimeout;
    }

    public boolean isUseNightMode() {
        return useNightMode;
    }

    public void setUseNightMode(boolean useNightMode) {
        this.useNightMode = useNightMode;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public int getCollectionStrategy() {
        return collectionStrategy;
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

    public boolean isUseFiscalDepartments() {
        return useFiscalDepartments;
    }

    public void setUseFiscalDepartments(boolean useFiscalDepartments) {
        this.useFiscalDepartments = useFiscalDepartments;
    }

    public String getCheckRender() {
        return checkRender;
    }

    public void setCheckRender(String checkRender) {
        this.checkRender = checkRender;
    }

    public String getInkassRender() {
        return inkassRender;
    }

    public void setInkassRender(String inkassRender) {
        this.inkassRender = inkassRender;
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

    public int getGuiMenuTimeout() {
        return guiMenuTimeout;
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

    public boolean isShowCashback() {
        return showCashback;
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

    public boolean isPrintZreportWhileBufferIsFull() {
        return printZreportWhileBufferIsFull;
    }

    public void setPrintZreportWhileBufferIsFull(boolean printZreportWhileBufferIsFull) {
        this.printZreportWhileBufferIsFull = printZreportWhileBufferIsFull;
    }

    public boolean isPrintZreportWhileBufferIsNotSupported() {
        return printZreportWhileBufferIsNotSupported;
    }

    public void setPrintZreportWhileBufferIsNotSupported(boolean printZreportWhileBufferIsNotSupported) {
        this.printZreportWhileBufferIsNotSupported = printZreportWhileBufferIsNotSupported;
    }

    public int getChangeCoinLimit() {
        return changeCoinLimit;
    }

    public void setChangeCoinLimit(int changeCoinLimit) {
        this.changeCoinLimit = changeCoinLimit;
    }

    public int getChangeRestLimit() {
        return changeRestLimit;
    }

    public void setChangeRestLimit(int changeRestLimit) {
        this.changeRestLimit = changeRestLimit;
    }

    public int getChangeRestPercent() {
        return changeRestPercent;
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

    public int getNotPaymentRebootTimeout() {
        return notPaymentRebootTimeout;
    }

    public void setNotPaymentRebootTimeout(int notPaymentRebootTimeout) {
        this.notPaymentRebootTimeout = notPaymentRebootTimeout;
    }

    public ru.torteza.reference.point.DeviceLockingAction[] getLockingActions() {
        return lockingActions;
    }

    /**
     * lockingActions is replaced by reference, the same way as units.
     */
    public void setLockingActions(ru.torteza.reference.point.DeviceLockingAction[] lockingActions) {
        this.lockingActions = lockingActions;
    }

    public CashUnitProfileStub getCashUnitProfile() {
        return cashUnitProfile;
    }

    public void setCashUnitProfile(CashUnitProfileStub cashUnitProfile) {
        this.cashUnitProfile = cashUnitProfile;
    }
}
