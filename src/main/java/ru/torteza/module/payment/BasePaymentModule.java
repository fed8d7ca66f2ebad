/*
 * Common start and redirect logic for payment modules. startPayment registers the module and
 * clears the session's queued flag. It then either sends a zero-amount payment straight to
 * processing or hands off to the subclass's _startPayment. _redirect moves the user to another
 * service, through the environment's redirect proxy when one exists and otherwise by searching the
 * menu. It does nothing while canRedirect returns false, which is what this class returns.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.Module;
import ru.torteza.module.TimeoutManager;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

/**
 * Payment module.
 */
public abstract class BasePaymentModule implements Module, PaymentModule {

    /** Environment context. */
    protected ApplicationContext context;

    /** Environment. */
    protected Environment environment;

    /**
     * Конструктор.
     * @param context контекст окружения
     */
    public BasePaymentModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public int getInactivityTimeout() {
        // The timeout is looked up by this module's type, so a subclass that overrides getType
        // gets its own timeout.
        return TimeoutManager.getInstance().getTimeout(this.getType());
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public final void startPayment(Environment environment, CommonSumScreen sumScreen) {
        LoggerId.PAY.info(B.get("Module.payment", environment.getLocale()));
        this.context.setModule(this);

        // Reset for every payment attempt, before either branch runs.
        Session.getInstance().setPaymentAddedToQueue(false);
        
        Service service = environment.getMenuItem().getService();
        // Zero-amount services skip money collection: the pack gets an empty keeper if it has
        // none, is flagged as zero amount and goes directly to processing.
        if (service.isSendZeroAmount()) {
            LoggerId.PAY.info(B.get("Module.payment.sendzeroamount", environment.getLocale()));

            Pack pack = Session.getInstance().getPack();
            if (pack.getKeeper() == null) {
                pack.setKeeper(new Keeper());
            }
            pack.setZeroAmount(true);
            
            
            environment.getProcessingModule().process(environment);
        } else {
            // No external observer is passed on this path.
            this._startPayment(environment, sumScreen, null);
        }
    }

    /**
     * Empty here: a call has no effect unless a subclass overrides it.
     */
    @Override
    public void startPaymentByCash(Environment environment, CommonSumScreen sumScreen) {

    }

    /**
     * Start processing payment.
     * @param environment environment
     * @param sumScreen common sum screen
     * @param externalObserver external observer
     */
    protected abstract void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver);

    /**
     * Starting module payout.
     * @param environment environment.
     */
    protected void startPayout(Environment environment) {
        environment.getPayoutModule().startPayout(environment);
    }
    
    @Override
    public boolean cancelRequest() {
        return false;
    }

    /**
     * Always false here, so _redirect stops at its first check unless a subclass overrides this.
     */
    public boolean canRedirect() {
        LoggerId.PAY.info("BasePaymentModule: canRedirect: false");
        return false;
    }
    
    /**
     * Redirects to the service with the given id.
     * @param serviceId Service id.
     */
    protected void _redirect(int serviceId) {
        Logger log = LoggerId.PAY;
        
        if (!this.canRedirect()) {
            log.info("Redirect is disable. CashKeeper is not empty");
            // Редирект не доступен
            return;
        }

        log.info("Requested redirect to service: " + serviceId);
        
        // environment is not set in this class; when it is null or has no redirect proxy, the menu
        // search below is used.
        if (this.environment != null && this.environment.getRedirectProxy() != null) {
        	this.environment.getRedirectProxy().redirect(serviceId, null);
        } else {

	        MenuItem mi = null;
	        
	        // Whether child items are searched comes from Module.input.redirect.childs, with true
	        // passed as the fallback. Any exception is logged and leaves mi null, which is treated
	        // as not found.
	        try {
	            // Find menu item.
	            MenuByServiceIdVisitor mbsiv
	                = new MenuByServiceIdVisitor(serviceId, 
	                        AppDefaults.getInstance().getBooleanProperty(
	                                "Module.input.redirect.childs", true));
	            MenuUtils.processMenu(mbsiv);
	            mi = mbsiv.getMenuItem();
	        } catch (Exception e) {
	            log.error(e, e);
	        }
	        
	        if (mi != null) {
	            log.info("Found service: " + mi.getService().getName());
	        
	            // The session keeper is only logged; the open call does not receive it.
	            Keeper k = Session.getInstance().getPack().getKeeper();
	        
	            log.info("Redirect with keeper: " + k);

	            AppEnvironment.getInstance().open(mi, null);
	        } else {
	            ProblemNotifier.getDefaultNotifier().
	                onProblem("Redirect to service " + serviceId + " not found");
	            log.info("Service not found, show dialog");
	            
	            // Without an environment, the message is fetched with a null locale.
	            Locale locale = this.environment != null ? this.environment.getLocale() : null;
	            
	            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
	                    DialogType.Error, B.get("Module.input.redirect.notfound", locale), 10,
	                    DC.cases(8, locale), UserCase.Ok);
	            this.context.showDialog(dialog);
	        }
		}
    }
    
}
