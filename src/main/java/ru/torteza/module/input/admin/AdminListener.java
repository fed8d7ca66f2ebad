/*
 * Declares the actions the service menu can trigger: money collections, fiscal reports, terminal
 * and software control, tests, updates, coffee-machine handling and payment unloading.
 * BaseAdminScreen calls most of these methods on every registered listener when the matching Swing
 * button is pressed.
 */
package ru.torteza.module.input.admin;

import java.util.Date;

import ru.torteza.hardware.device.cashin.MoneyCollection;

/**
 * Действия сервисного меню: кнопки панели администратора (Swing) и сервисного меню
 * web-интерфейса.
 */
public interface AdminListener {

    void onCashMoneyCollection();

    void onCoinMoneyCollection();

    void onCoinMoneyCollectionNominal();

    void onFlowDownCoinMoneyCollection();

    void onDispenserMoneyCollection();

    void onExitConfigurator();

    void onReportX();

    void onReportZ();

    void onReportZMem();

    void onReportZService();

    /**
     * From the fiscal panel, both dates and the detail flag are read from its fields at the moment
     * of the press.
     */
    void onReportByRange(Date dateBegin, Date dateEnd, boolean isDetail);

    void onRebootTerminal();

    void onPowerOffTerminal();

    void onRestartSoftware();

    void onMinimizeSoftware();

    void onCloseSoftware();

    void onConnect();

    void onTestPrinter();

    void onTestNetwork();

    void onTestFiscalClient();

    void onStartConfig();

    void onStartGSM();

    void onStartCMSetup();

    void onCheckDealerBalance();

    void onRequestMoneyCollections();

    /**
     * BaseAdminScreen calls this only with a non-null collection selected in the collection panel.
     */
    void onPrintMoneyCollections(MoneyCollection mc);

    void onRefreshNetworkInfo();

    /**
     * BaseAdminScreen passes true from the enable-cash button and false from the disable-cash
     * button.
     */
    void onCashManagerControl(boolean payIn);

    void onNetworkUpdate();

    void onLocalUpdate();

    void onCalibrate();

    void onOpenControlPanel();

    void onFillCoinHopper();

    void onPrintCoffeeFullness();

    void onUpdateCoffeeFullness();

    void onMakeCoffeeDrink();

    void onSwitchCoffeeMode();

    void onUnloadPayments();
}
