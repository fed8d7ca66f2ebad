/*
 * Gives input modules a shared lifecycle. The final start records the environment and parent,
 * registers the module with both, clears per-screen state, tells service-id listeners which
 * service the menu item carries, then calls the subclass's _start; restore re-registers the module
 * before _restore. Subclasses gather data and call _startPayment, which fills the session pack
 * through prePayment, prepares the sum screen and hands it to the environment's payment module.
 * cancel, back, _redirect and showError are the exits: an intent or the main menu, the parent
 * module, another service's menu item, or an error dialog that ends in the main menu.
 */
package ru.torteza.module.input;

import i18n.B;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.TimeoutManager;
import ru.torteza.module.utils.managerpl.ServiceIdListener;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * Основа модулей ввода: запуск и возврат к модулю, выход назад или в меню, переадресация на другую
 * услугу и переход к оплате - пакет сессии получает услугу, комиссию и платеж с введенными
 * данными, экран внесения суммы передается модулю оплаты.
 */
public abstract class BaseInputModule implements InputModule {

    protected ApplicationContext context;
    protected Logger log = Logger.getLogger("pay");
    /** Задача, возвращающая управление текущему экрану (последнее действие пользователя). */
    protected Runnable cancelListener;
    /** Сканер штрих-кода текущего экрана. */
    protected BarcodeScanner barcodeScanner;

    /**
     * Told the service id on each start; addListener keeps out null and entries already present by
     * equals, so each listener hears a given start once.
     */
    private final List<ServiceIdListener> listeners = new ArrayList<ServiceIdListener>();
    /**
     * Set in start and read by showError and _redirect; before the first start it is null, and
     * those methods then use a null locale and skip the redirect proxy.
     */
    private Environment environment;
    /**
     * Module that back() restores; null sends back() to the main menu instead.
     */
    private Restorable parent;

    public BaseInputModule(ApplicationContext context) {
        this.context = context;
    }

    public void setContext(ApplicationContext context) {
        this.context = context;
    }

    public void addListener(ServiceIdListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public int getType() {
        // Passed to TimeoutManager to pick this module's inactivity timeout; entry modules use 1
        // and ending modules 10.
        return 2;
    }

    @Override
    public int getInactivityTimeout() {
        return TimeoutManager.getInstance().getTimeout(getType());
    }

    @Override
    public final void start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.parent = parent;
        environment.setInputModule(this);
        // Cleared on every start so a cancel task or scanner left from an earlier run of this
        // instance is not reused by the new screen.
        cancelListener = null;
        barcodeScanner = null;
        // Registered as the current module before _start runs, the same order restore uses before
        // _restore.
        context.setModule(this);
        // Listeners are told only when the menu item has a service; for example, a menu item for
        // service 105 calls onServiceIdChange(105) on each listener before _start.
        if (environment.getMenuItem() != null && environment.getMenuItem().getService() != null) {
            int sid = environment.getMenuItem().getService().getId();
            for (ServiceIdListener l : listeners) {
                l.onServiceIdChange(sid);
            }
        }
        _start(environment, parent);
    }

    @Override
    public final void restore() {
        context.setModule(this);
        _restore();
    }

    /**
     * Выход: намерение (назад, в меню) или, без него, главное меню.
     */
    @Override
    public void cancel(Intent intent) {
        // Devices are released first in both branches, before the intent or the main menu takes
        // over.
        ModuleHelper.releaseDevices();
        if (intent != null) {
            intent.process();
        } else {
            context.toMainMenu();
        }
    }

    /**
     * Назад: к модулю, из которого пришли, иначе в главное меню.
     */
    protected void back() {
        if (parent != null) {
            parent.restore();
        } else {
            context.toMainMenu();
        }
    }

    /**
     * Данные, введенные в модуле (для сценариев и переадресации).
     */
    public Map<String, Object> getDataContext() {
        // Null here; subclasses that have entered data return it.
        return null;
    }

    protected abstract void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException;

    protected abstract void _restore();

    /**
     * Ошибка модуля: диалог с текстом и выход в главное меню.
     */
    protected void showError(String message) {
        // environment is null if start was never called, so the dialog is then built with a null
        // locale.
        Locale locale = environment == null ? null : environment.getLocale();
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, message, 10,
                DC.cases(1, locale), UserCase.Ok);
        dialog.addListener(new ru.torteza.gui.screen.popup.dialog.DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                // However the dialog closes, the user ends up in the main menu.
                context.toMainMenu();
            }
        });
        context.showDialog(dialog);
    }

    protected void _redirect(int serviceId) {
        _redirect(serviceId, null);
    }

    /**
     * Переход к вводу по другой услуге (поиск в меню; в окружении со своим RedirectProxy - через
     * него).
     */
    protected void _redirect(int serviceId, Map<String, Object> params) {
        log.info("Requested redirect to service: " + serviceId);
        // A redirect proxy in the environment handles the whole redirect, and the menu search
        // below is skipped.
        if (environment != null && environment.getRedirectProxy() != null) {
            environment.getRedirectProxy().redirect(serviceId, params);
            return;
        }
        MenuItem mi = null;
        try {
            // The visitor gets the boolean property Module.input.redirect.childs, true by default,
            // along with the service id to look for in the menu.
            MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(serviceId,
                    AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
            MenuUtils.processMenu(mbsiv);
            mi = mbsiv.getMenuItem();
        } catch (Exception ex) {
            // A failed menu walk is only logged; mi stays null and the not-found branch runs.
            log.error(ex, ex);
        }
        if (mi != null) {
            log.info("Found service: " + mi.getService().getName());
            AppEnvironment.getInstance().open(mi, params);
        } else {
            // When the service is not found, the problem is reported and an error dialog is shown,
            // but this module stays current. Unlike showError, no listener sends the user to the
            // main menu.
            ProblemNotifier.getDefaultNotifier().onProblem("Redirect to service " + serviceId + " not found");
            Locale locale = environment != null ? environment.getLocale() : null;
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    B.get("Module.input.redirect.notfound", locale), 10, DC.cases(8, locale), UserCase.Ok);
            context.showDialog(dialog);
        }
    }

    /**
     * Пакет сессии к оплате: услуга (переданная или пункта меню), комиссия (персональная клиента,
     * переданная или пункта меню) и один платеж с введенными данными и операционной суммой.
     */
    protected Pack prePayment(Environment environment, Map<String, Object> data, Sum operationSum,
            Service service, Commission commission) {
        // With no service passed, the menu item's service is used, so environment.getMenuItem()
        // must be non-null in that case.
        Service s = service == null ? environment.getMenuItem().getService() : service;
        // Commission is taken in this order: a personal commission found from the data for this
        // service and service type, then the passed one, then the menu item's.
        Commission c = ProviderHelper.getPersonalCommission(data, s.getId(), s.getServiceTypeId());
        if (c != null) {
            log.info("Set personal commission: " + c);
        } else {
            c = commission != null ? commission : environment.getMenuItem().getCommission();
        }
        // The session's existing pack is changed in place; any earlier payments list is replaced
        // by a new list holding just this one payment.
        Pack pack = Session.getInstance().getPack();
        pack.setService(s);
        pack.setCommission(c);
        Payment payment = new Payment();
        payment.setData(data);
        payment.setOperationSum(operationSum);
        List<Payment> payments = new ArrayList<Payment>();
        payments.add(payment);
        pack.setPayments(payments);
        // A null operationSum leaves the pack's previous operation sum untouched, while the
        // payment's own operation sum is still set to null.
        if (operationSum != null) {
            pack.setOperationSum(operationSum);
        }
        return pack;
    }

    /**
     * К оплате: пакет сессии заполняется (prePayment), экран внесения суммы передается модулю
     * оплаты.
     */
    public void _startPayment(Environment environment, SumScreenDescription ssd, Map<String, Object> data,
            Sum operationSum, Service service, Commission commission) {
        // Service and commission are read back from the pack so the screen shows what prePayment
        // chose, including a personal commission.
        Pack pack = prePayment(environment, data, operationSum, service, commission);
        Service s = pack.getService();
        Commission c = pack.getCommission();
        // A description without buttons gets the default sum set: Prev, Exit, Next and Cbc.
        if (ssd.getButtons() == null) {
            ssd.setButtons(InitModuleHelper.createSumKeyMap());
        }
        try {
            // The cast expects the store to return a CommonSumScreen for the description's type
            // and decor.
            CommonSumScreen css = (CommonSumScreen) CommonScreenStore.getScreen(ssd.getType(), ssd.getDecor());
            ScreenInit si = InitModuleHelper.buildScreenInit(environment, data, s, c);
            css.init(ssd, si);
            log.info("Start payment");
            // The screen, already initialised with the entered data, is handed to the
            // environment's payment module.
            environment.getPaymentModule().startPayment(environment, css);
        } catch (InitException ex) {
            // Only InitException is caught here; the pack stays filled, and after the error dialog
            // the user goes to the main menu.
            log.error(ex, ex);
            ProblemNotifier.getDefaultNotifier().onError(ex);
            showError(B.get("Module.entry.create.init", environment.getLocale()));
        }
    }
}
