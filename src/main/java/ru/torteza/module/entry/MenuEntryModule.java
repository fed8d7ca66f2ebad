/*
 * The module shows the terminal menu and turns selections into payment flows. The constructor
 * builds a listener chain in which the menu screen calls CashAccMenuListener, which wraps
 * CashDispMenuListener, then DelayMenuListener, PrinterMenuListener and WarningMenuListener,
 * ending in StartPaymentListener. StartPaymentListener hands the item to PaymentHelper.run
 * together with every downstream module and this module as the way back. start fills and shows the
 * menu on the event thread, then opens the given item or any default services. LocalAppEnvListener
 * lets the application environment open providers, items and groups.
 */
package ru.torteza.module.entry;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.AppEnvironmentAdapter;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.application.CashAccMenuListener;
import ru.torteza.application.CashDispMenuListener;
import ru.torteza.application.DelayMenuListener;
import ru.torteza.application.EmptyUserActionsListener;
import ru.torteza.application.PrinterMenuListener;
import ru.torteza.application.WarningMenuListener;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.MenuParams;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.utils.menu.GroupByLabelVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.reinit.BaseReinitModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;

/**
 * Входной модуль для вывода меню
 *
 */

public class MenuEntryModule extends BaseEntryModule {

	private static final Logger log = Logger.getLogger("gui");
	private final ApplicationContext context;
	private final PaymentModule paymentModule;
	private final ProcessingModule processingModule;
	private final PrintModule printModule;
	private final PayoutModule payoutModule;
	private final EndingModule endingModule;
	private final PresentModule presentModule;
	private final CompletiveModule completiveModule;
	private final MenuScreen menuScreen;
	private final StartPaymentListener startPaymentListener;
	private final PrinterMenuListener printerMenuListener;
	private final DelayMenuListener delayMenuListener;
	private final WarningMenuListener warningMenuListener;
	private final CashDispMenuListener cashDispMenuListener;
	private final CashAccMenuListener accMenuListener;
	private final ReinitModule reinitModule;
	private final EmptyUserActionsListener emptyUserActionsListener;
	/**
	 * Set by start and replaced by onLangSelection, then passed to every PaymentHelper.run. It is
	 * null until start runs, so onLangSelection with no country part needs start to have run
	 * first.
	 */
	private Locale defaultLocale;

	public MenuEntryModule(ApplicationContext context, PaymentModule paymentModule, PayoutModule payoutModule,
			ProcessingModule processingModule, PrintModule printModule, EndingModule endingModule,
			PresentModule presentModule, CompletiveModule completiveModule) {
		this.context = context;
		this.paymentModule = paymentModule;
		this.payoutModule = payoutModule;
		this.processingModule = processingModule;
		this.printModule = printModule;
		this.endingModule = endingModule;
		this.presentModule = presentModule;
		this.completiveModule = completiveModule;
		// This is the only collaborating module created here rather than passed in.
		this.reinitModule = new BaseReinitModule(context);
		AppEnvironment.getInstance().addListener(new LocalAppEnvListener());
		menuScreen = ComponentFactory.getInstance().createMenu();
		startPaymentListener = new StartPaymentListener();
		// Built from the inner end outward: each listener receives the next one, and the screen
		// receives the outermost, accMenuListener.
		warningMenuListener = new WarningMenuListener(context, startPaymentListener);
		printerMenuListener = new PrinterMenuListener(context, warningMenuListener);
		delayMenuListener = new DelayMenuListener(context, printerMenuListener);
		cashDispMenuListener = new CashDispMenuListener(context, delayMenuListener);
		accMenuListener = new CashAccMenuListener(context, cashDispMenuListener);
		menuScreen.setListener(accMenuListener);
		emptyUserActionsListener = new EmptyUserActionsListener(context.getServerConnector());
	}

	/**
	 * Re-shows the existing menu as it is, unlike start, which rebuilds MenuParams, resets the
	 * locale and plays the greeting.
	 */
	@Override
	public void restore() {
		ModuleHelper.releaseDevices();
		ExtKeyboard.getInstance().disable();
		menuScreen.restore();
		context.showScreen(menuScreen);
		context.setModule(this);
	}

	@Override
	public void start(final ServiceType st, final MenuItem mi) {
		ModuleHelper.releaseDevices();
		ExtKeyboard.getInstance().disable();
		defaultLocale = ModuleHelper.getDefaultLocale();
		MediaPlayer.getInstance().setLocale(defaultLocale);
		MediaPlayer.getInstance().play("hello.mp3");

		// The menu screen is touched only on the AWT event thread. When start is called from
		// another thread, showMenu is queued and start returns before the menu is shown.
		if (EventQueue.isDispatchThread()) {
			showMenu(st, mi);
		} else {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					showMenu(st, mi);
				}
			});
		}
	}

	private void showMenu(ServiceType st, MenuItem mi) {
		try {
			ReferenceManager refm = ReferenceManager.getInstance();
			Keeper ck = Session.getInstance().getCurrentKeeper();
			// With no keeper, change is null, and the menu gets null as its change.
			Sum change = ck == null ? null : ck.getSum();

			MenuParams mp = new MenuParams();
			mp.setMenu(refm.getMenu());
			mp.setStates(refm.getMenuItemStates());
			mp.setDealer(refm.getDealer());
			mp.setPoint(refm.getPoint());
			mp.setPointOptions(refm.getPointOptions());
			mp.setLocale(defaultLocale);
			mp.setChange(change);
			// Passes the same static timeout that ChangeCancelManager uses for its idle check.
			mp.setChangeTimeout(ChangeCancelManager.getTimeout());
			mp.setStartGroup(st);

			menuScreen.setMenu(mp);
			menuScreen.toRootLayer();
			context.showScreen(menuScreen);
		} catch (ReferenceException ex) {
			log.error("Can't get menu", ex);
		}
		context.setModule(this);
		// An explicit item is opened directly through StartPaymentListener and skips the outer
		// listener checks; default services run only when no item is given.
		if (mi != null) {
			startPaymentListener.onUserAction(mi, null);
		} else {
			toPostEntryStart();
		}
	}

	/**
	 * Starts every service marked DefaultService, once per matching state, unless the keeper holds
	 * change. Any exception is logged and nothing is started after it.
	 */
	private void toPostEntryStart() {
		try {
			MenuItemState[] states = ReferenceManager.getInstance().getMenuItemStates();
			if (states != null) {
				for (MenuItemState mis : states) {
					if (ButtonStatus.DefaultService.equals(mis.getButtonStatus())) {
						// Если кипер не пустой, то запускать сервис по умолчанию не надо
						Keeper keeper = Session.getInstance().getCurrentKeeper();
						// The keeper is read again for each DefaultService state, so every such
						// state is skipped while change remains.
						if (keeper != null && keeper.getSum() != null && !keeper.getSum().isEmpty()) {
							log.info("Can't open default service: Keeper is not empty");
							continue;
						}
						MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(mis.getServiceId(), false);
						MenuUtils.processMenu(visitor);
						if (visitor.getMenuItem() != null) {
							log.info("Open default service: " + visitor.getMenuItem().getService().getName());
							startPaymentListener.onUserAction(visitor.getMenuItem(), null);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Can't open default service", e);
		}
	}

	public EmptyUserActionsListener getEmptyUserActionsListener() {
		return emptyUserActionsListener;
	}

	private class StartPaymentListener implements MenuListener {

		@Override
		public void onUserAction(MenuItem menuItem, Map<String, Object> data) {
			// The warning flag is bit 0 of the warning mask: a mask of 3 gives true and a mask of
			// 2 gives false.
			PaymentHelper.run(menuItem, context, defaultLocale, MenuEntryModule.this, paymentModule,
					payoutModule, processingModule, printModule, endingModule, reinitModule, presentModule, completiveModule,
					((StateFacade.getState().getWarningMask() & 1) > 0), data, null);
		}

		@Override
		public void onLangSelection(String lang) {
			log.info("Set lang: " + lang);
			// "en_US" gives Locale("en","US"). "en" keeps the current country, so ru_RU becomes
			// en_RU. Parts after the second are ignored.
			String[] split = lang.split("_");
			defaultLocale = new Locale(split[0], split.length > 1 ? split[1] : defaultLocale.getCountry());
			MediaPlayer.getInstance().setLocale(defaultLocale);
		}

		/**
		 * Redirects are ignored.
		 */
		@Override
		public void onRedirect(int serviceId) {
		}

		@Override
		public void onProvider(ProviderType type) {
			log.info("Open provider: " + type);
			PaymentHelper.run(type, context, defaultLocale, MenuEntryModule.this, paymentModule, payoutModule,
					processingModule, printModule, endingModule, reinitModule, presentModule, completiveModule,
					((StateFacade.getState().getWarningMask() & 1) > 0), null, null);
		}

		@Override
		public void onUserAction(String action) {
			// A found complaint item is passed to this listener's own onUserAction, not through
			// the chain. A missing id or item is only logged.
			if ("complaint".equals(action)) {
				Integer id = AppDefaults.getInstance().getIntegerValue("Service.complaint.id");
				if (id == null) {
					log.error("ID of complaint service not set");
				} else {
					MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(id.intValue());
					MenuUtils.processMenu(visitor);
					if (visitor.getMenuItem() != null) {
						onUserAction(visitor.getMenuItem(), null);
					} else {
						log.error("Can't find service with CODE = " + id);
					}
				}
			} else if ("menu-screen-exit".equals(action)) {
				// Counts menu-screen exits; any other action string is ignored.
				emptyUserActionsListener.incScreenOpen();
			}
		}
	}

	private class LocalAppEnvListener extends AppEnvironmentAdapter {

		/**
		 * Provider opens call PaymentHelper directly and skip the whole listener chain; data may
		 * be null.
		 */
		public void open(ProviderType type, Map<String, Object> data) {
			log.info("Open provider: " + type);
			PaymentHelper.run(type, context, defaultLocale, MenuEntryModule.this, paymentModule, payoutModule,
					processingModule, printModule, endingModule, reinitModule, presentModule, completiveModule,
					((StateFacade.getState().getWarningMask() & 1) > 0), data, null);
		}

		public void open(ProviderType type) {
			open(type, null);
		}

		public void open(MenuItem menuItem) {
			log.info("Open menuItem: " + menuItem);
			// Items enter the chain at delayMenuListener, so accMenuListener and
			// cashDispMenuListener are not consulted.
			delayMenuListener.onUserAction(menuItem, null);
		}

		public void open(MenuItem menuItem, Map<String, Object> data) {
			log.info("Open menuItem: " + menuItem + " " + data);
			delayMenuListener.onUserAction(menuItem, data);
		}

		public void open(Integer label) {
			// A null label, or change held in the keeper, leaves the screen as it is; the screen
			// switches only when the visitor finds a service type.
			if (label != null) {
				Keeper ck = Session.getInstance().getCurrentKeeper();
				Sum change = ck == null ? null : ck.getSum();
				if (change == null || change.isEmpty()) {
					GroupByLabelVisitor visitor = new GroupByLabelVisitor(label);
					MenuUtils.processMenu(visitor);
					if (visitor.getServiceType() != null) {
						menuScreen.toServiceType(visitor.getServiceType());
						context.showScreen(menuScreen);
					}
				}
			}
		}

		/**
		 * Unlike the label variant, this switches groups even when the keeper holds change.
		 */
		public void open(ServiceType serviceType) {
			menuScreen.toServiceType(serviceType);
			context.showScreen(menuScreen);
		}

		/**
		 * Only logs the value; defaultLocale is not changed here.
		 */
		public void setLocale(Locale locale) {
			log.info("Set locale: " + locale);
		}

		public void onUserAction(String action) {
			// String actions also enter the chain at delayMenuListener.
			delayMenuListener.onUserAction(action);
		}
	}
}
