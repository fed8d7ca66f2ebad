/*
 * Chooses the module for a step of the payment chain from the menu item's service. Most create
 * methods hand back the caller's default unchanged. The payment method maps the service's
 * payment-module name, the ending method checks a per-service content setting, and default
 * processing checks the card-revert setting. Classes from the card and POS modules are built
 * reflectively through load, which falls back to the default on any failure.
 */
package ru.torteza.module;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.ContentEndingModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

/**
 * Создает модули цепочки платежа для пункта меню: модуль, назначенный услуге (модуль оплаты по
 * имени из справочника, панель завершения из настроек), иначе модуль
 * по умолчанию, который передал вызывающий.
 */
public class ModuleFactory {

    private static final Logger log = Logger.getLogger("pay");

    /** Имя модуля оплаты услуги (ServiceModules.payment) - оплата через POS-терминал. */
    private static final String PAYMENT_CASHLESS_AUTO = "cashless-auto";

    private ModuleFactory() {
    }

    public static PaymentModule createPaymentModule(ApplicationContext context, MenuItem menuItem, PaymentModule def) {
        // A null menu item, service or modules block gives a null name, which ends in the default
        // without a warning.
        Service service = menuItem == null ? null : menuItem.getService();
        String name = service == null || service.getModules() == null ? null : service.getModules().getPayment();
        // The constant on the left keeps a null name from throwing.
        if (PAYMENT_CASHLESS_AUTO.equals(name)) {
            return load("ru.torteza.module.payment.pos.PosPaymentModule", context, def);
        }
        // Any other non-empty name is unknown here: it is logged, then the default is used.
        if (name != null && !name.isEmpty()) {
            log.warn("Unknown payment module '" + name + "', use default");
        }
        return def;
    }

    public static BasePaymentModule createCashPaymentModule(ApplicationContext context, MenuItem menuItem, BasePaymentModule def) {
        return def;
    }

    public static BasePaymentModule createCashCurrencyPaymentModule(ApplicationContext context, MenuItem menuItem, BasePaymentModule def) {
        return def;
    }

    /**
     * Панель завершения, заданная для услуги (Module.ending.content.&lt;id услуги&gt;), показывает
     * ContentEndingModule.
     */
    public static EndingModule createEndingModule(ApplicationContext context, MenuItem menuItem, EndingModule def) {
        // The key is the property name plus the service id, e.g. service 42 checks
        // Module.ending.content.42; any non-null value selects the content panel.
        if (menuItem != null && menuItem.getService() != null
                && AppDefaults.getInstance().getProperty("Module.ending.content." + menuItem.getService().getId()) != null) {
            // A new ContentEndingModule is made on each call; the default is ignored.
            return new ContentEndingModule(context);
        }
        return def;
    }

    public static ProcessingModule createProcessingModule(ApplicationContext context, MenuItem menuItem, ProcessingModule def) {
        return def;
    }

    public static ReinitModule createReinitModule(ApplicationContext context, MenuItem menuItem, ReinitModule def) {
        return def;
    }

    public static PayoutModule createPayoutModule(ApplicationContext context, MenuItem menuItem, PayoutModule def) {
        return def;
    }

    public static PresentModule createPresentModule(ApplicationContext context, MenuItem menuItem, PresentModule def) {
        return def;
    }

    public static CompletiveModule createCompletiveModule(ApplicationContext context, MenuItem menuItem, CompletiveModule def) {
        return def;
    }

    /**
     * Модуль проведения по умолчанию; при отмене платежей картой (ModuleHelper.isCardRevert) -
     * с отменой операции по карте при ошибке.
     */
    public static ProcessingModule getDefaultProcessingModule(ApplicationContext context) {
        // Built first so load has a fallback if the card-revert class can't be created.
        ObsoleteProcessingModule def = new ObsoleteProcessingModule(context);
        if (ModuleHelper.isCardRevert()) {
            return load("ru.torteza.module.processing.CardRevertProcessingModule", context, def);
        }
        return def;
    }

    /**
     * Модули карт и POS-терминала грузятся по имени класса: без модуля карт их нет, и остается
     * модуль по умолчанию.
     */
    @SuppressWarnings("unchecked")
    private static <T> T load(String className, ApplicationContext context, T def) {
        try {
            // Needs a public constructor taking ApplicationContext. The cast is unchecked, so a
            // class of the wrong type would fail only where the caller uses the result.
            Object obj = Class.forName(className).getConstructor(ApplicationContext.class).newInstance(context);
            log.info("Module created: " + className);
            return (T) obj;
        } catch (Throwable ex) {
            log.error("Can't create module " + className + ", use default", ex);
            return def;
        }
    }
}
