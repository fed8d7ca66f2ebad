/*
 * Starts the input module for a menu item or a provider type and runs a fault payment after a
 * failed one. To start a module, the code builds an Environment from reference data (dealer,
 * point, payment system, promos, bonuses), the downstream payment, payout, processing, print and
 * other modules, and the banknotes and coins allowed for the item. It then calls start on the
 * module. If anything fails, it sends a SoftwareFault event and shows an error dialog. Building an
 * environment also replaces the session Pack, so module start and the fault-payment methods share
 * the Session state. The fault-payment methods build an Operation from the session pack, the last
 * payment and the current keeper, and send it through ClientInterface.process.
 */
package ru.torteza.app.context;

import i18n.B;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import ru.torteza.app.DeviceSummaryInit;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitGroup;
import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.RedirectProxy;
import ru.torteza.module.Restorable;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.BannerNotifier;
import ru.torteza.system.util.CbcUtil;
import ru.torteza.system.util.PinCodeGenerator;

/**
 * Вспомогательные методы для запуска модуля и отправки платежа
 *
 */
public class PaymentHelper
{
	/**
	 * Used only by isEnable, which formats and reparses a Date with it to reduce the Date to its
	 * time of day. The parsed values all fall on the formatter's base day, so only hours, minutes
	 * and seconds are compared.
	 */
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
	public static final String BARCODE = "barcode";
	public static final String CARD = "card";
	private static Logger log = Logger.getLogger("pay");

	/**
	 * Looks up the input module by the menu item's service provider type. The result is null if
	 * the factory has no module, or if creating the environment throws. It is non-null if the
	 * failure happened inside start, because env is assigned before start is called.
	 */
	public static Environment run(
		MenuItem menuItem,
		final ApplicationContext context,
		Locale locale,
		Restorable parent,
		PaymentModule paymentModule,
		PayoutModule payoutModule,
		ProcessingModule processingModule,
		PrintModule printModule,
		EndingModule endingModule,
		ReinitModule reinitModule,
		PresentModule presentModule,
		CompletiveModule completiveModule,
		boolean printerError,
		Map<String, Object> initData,
		RedirectProxy redirectProxy) {

		log.info("Try to run module: " + menuItem.getService().getProviderType());
		InputModule im = InputModuleFactory.getModule(menuItem.getService().getProviderType());
		// Only a BaseInputModule gets the listeners and the context. Other InputModule
		// implementations start without them.
		if (im instanceof BaseInputModule) {
			BaseInputModule bim = (BaseInputModule) im;
			bim.addListener(ManagerPL.getInstance());
			bim.addListener(BannerNotifier.getDefaultInstance());
			bim.setContext(context);
		}
		// Each module argument goes through ModuleFactory with the context and the menu item, and
		// the factory's result replaces it. The environment therefore holds what the factory
		// returns, not the raw argument.
		paymentModule = ModuleFactory.createPaymentModule(context, menuItem, paymentModule);
		endingModule = ModuleFactory.createEndingModule(context, menuItem, endingModule);
		processingModule = ModuleFactory.createProcessingModule(context, menuItem, processingModule);
		reinitModule = ModuleFactory.createReinitModule(context, menuItem, reinitModule);
		payoutModule = ModuleFactory.createPayoutModule(context, menuItem, payoutModule);
		presentModule = ModuleFactory.createPresentModule(context, menuItem, presentModule);
		completiveModule = ModuleFactory.createCompletiveModule(context, menuItem, completiveModule);
		Environment env = null;
		// Prefix for the event text. For example, a service named Water with id 17 gives
		// "Water,17", and an init failure is then sent as "Water,17->InitError: message".
		String srvId = menuItem.getService().getName() + "," + menuItem.getService().getId();
		String messageId = null;
		if (im != null) {
			try {
				// Building the environment resets the session pack before start is called. That
				// reset happens even if start then fails.
				env = createEnviroment(
					menuItem,
					locale,
					printerError,
					paymentModule,
					payoutModule,
					processingModule,
					printModule,
					endingModule,
					reinitModule,
					presentModule,
					completiveModule,
					initData,
					redirectProxy);
				im.start(env, parent);
			} catch (DescriptionException ex) {
				log.error("Can't run module", ex);
				context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, srvId + "->DescriptionError: " + ex.getMessage()));
				messageId = "Module.entry.create.desc";
			} catch (ModuleInitException ex) {
				log.error("Can't run module", ex);
				context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, srvId + "->InitError: " + ex.getMessage()));
				messageId = "Module.entry.create.init";
			} catch (Throwable ex) {
				log.error("Unknown error", ex);
				context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, srvId + "->Unknown: " + ex.getMessage()));
				messageId = "Module.entry.create.init";
			}
		} else {
			log.error("Can't create module");
			context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, srvId + "->Create: " + menuItem.getService().getProviderType()));
			messageId = "Module.entry.create.error";
		}
		// Set only by a failure branch. The dialog text is the localized message for that key.
		if (messageId != null) {
			DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error,
				B.get(messageId, locale),
				10,
				DC.cases(1),
				UserCase.Ok);
			context.showDialog(dlg);
		}
		return env;
	}

	/**
	 * Differs from the menu-item overload in four ways. The module arguments are used as given,
	 * without ModuleFactory. The module gets listeners but no context. The environment is built
	 * around a blank menu item. Only DescriptionException and ModuleInitException are caught, so
	 * any other exception reaches the caller.
	 */
	public static Environment run(
		ProviderType type,
		final ApplicationContext context,
		Locale locale,
		Restorable parent,
		PaymentModule paymentModule,
		PayoutModule payoutModule,
		ProcessingModule processingModule,
		PrintModule printModule,
		EndingModule endingModule,
		ReinitModule reinitModule,
		PresentModule presentModule,
		CompletiveModule completiveModule,
		boolean printerError,
		Map<String, Object> initData,
		RedirectProxy redirectProxy) {

		log.info("Try to run module: " + type);
		InputModule im = InputModuleFactory.getModule(type);
		if (im instanceof BaseInputModule) {
			((BaseInputModule) im).addListener(ManagerPL.getInstance());
			((BaseInputModule) im).addListener(BannerNotifier.getDefaultInstance());
		}
		Environment env = null;
		String messageId = null;
		if (im != null) {
			try {
				// The item comes from createVoidItem, so there is no real service to group by. The
				// allowed units come from the point-level settings or the profile fallback.
				env = createEnviroment(
					createVoidItem(type),
					locale,
					printerError,
					paymentModule,
					payoutModule,
					processingModule,
					printModule,
					endingModule,
					reinitModule,
					presentModule,
					completiveModule,
					initData,
					redirectProxy);
				im.start(env, parent);
			} catch (DescriptionException ex) {
				log.error("Can't run module", ex);
				context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, type + "->DescriptionError: " + ex.getMessage()));
				messageId = "Module.entry.create.desc";
			} catch (ModuleInitException ex) {
				log.error("Can't run module", ex);
				context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, type + "->InitError: " + ex.getMessage()));
				messageId = "Module.entry.create.init";
			}
		} else {
			log.error("Can't create module");
			// The event text carries only the provider type, because there is no service name or
			// id here.
			context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, "Create: " + type));
			messageId = "Module.entry.create.error";
		}
		if (messageId != null) {
			DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error,
				B.get(messageId, locale),
				10,
				DC.cases(1),
				UserCase.Ok);
			context.showDialog(dlg);
		}
		return env;
	}

	/**
	 * Adds the menu-specific parts to the base environment. The base is built first, so the
	 * session pack is already replaced by the time the grouping visitor and the unit lookups run.
	 */
	private static Environment createEnviroment(
		MenuItem menuItem,
		Locale locale,
		boolean printerError,
		PaymentModule paymentModule,
		PayoutModule payoutModule,
		ProcessingModule processingModule,
		PrintModule printModule,
		EndingModule endingModule,
		ReinitModule reinitModule,
		PresentModule presentModule,
		CompletiveModule completiveModule,
		Map<String, Object> initData,
		RedirectProxy redirectProxy) {

		Environment env = createEnviroment(locale,
			printerError,
			paymentModule,
			payoutModule,
			processingModule,
			printModule,
			endingModule,
			reinitModule,
			presentModule,
			completiveModule,
			initData,
			redirectProxy);

		log.debug("Build enviroment");
		// The visitor is driven over the menu by MenuUtils.processMenu. Its service type is read
		// only after that call returns.
		GroupByMenuItemVisitor gbmiv = new GroupByMenuItemVisitor(menuItem);
		MenuUtils.processMenu(gbmiv);
		log.info("Group: " + gbmiv.getServiceType());
		log.debug("Get units");
		// A single timestamp is shared by both lookups, so banknote and coin time windows are
		// checked against the same moment.
		Date now = new Date();
		// Type 3 selects banknotes and type 4 selects coins. This matches how getAllowedUnitsOld
		// picks CashFactory's cash or coin units and how it labels its log line.
		Set<CashUnit> cash = getAllowedUnits(menuItem, 3, now);
		Set<CashUnit> coin = getAllowedUnits(menuItem, 4, now);
		env.setMenuItem(menuItem);
		env.setServiceType(gbmiv.getServiceType());
		env.setAllowedNotes(cash);
		env.setAllowedCoins(coin);
		log.debug("Done");
		return env;
	}

	private static Environment createEnviroment(
		Locale locale,
		boolean printerError,
		PaymentModule paymentModule,
		PayoutModule payoutModule,
		ProcessingModule processingModule,
		PrintModule printModule,
		EndingModule endingModule,
		ReinitModule reinitModule,
		PresentModule presentModule,
		CompletiveModule completiveModule,
		Map<String, Object> initData,
		RedirectProxy redirectProxy) {

		log.debug("Get references");
		Dealer dealer = null;
		Point point = null;
		PaymentSystem ps = null;
		Promo[] promos = null;
		Bonus[] bonuses = null;
		// One try covers all five lookups. If an earlier lookup throws, the later ones stay null.
		// For example, a failure in getPaymentSystem leaves the payment system, promos and bonuses
		// null. The error is logged and the environment is still built.
		try {
			dealer = ReferenceManager.getInstance().getDealer();
			point = ReferenceManager.getInstance().getPoint();
			ps = ReferenceManager.getInstance().getPaymentSystem();
			promos = ReferenceManager.getInstance().getPromos();
			bonuses = ReferenceManager.getInstance().getBonuses();
		} catch (ReferenceException ex) {
			log.error(ex);
		}

		// The new pack always takes the session's current keeper.
		Pack pkg = new Pack();
		pkg.setKeeper(Session.getInstance().getCurrentKeeper());
		Pack sPkg = Session.getInstance().getPack();
		// Reads the sum held by the previous session pack's keeper. It is null when there is no
		// pack or no keeper.
		Sum change = sPkg == null || sPkg.getKeeper() == null ? null : sPkg.getKeeper().getSum();

		// When that sum is non-empty, the new pack inherits the previous pack's service and
		// commission. Otherwise both stay unset.
		if (change != null && !change.isEmpty()) {
			pkg.setService(sPkg.getService());
			pkg.setCommission(sPkg.getCommission());
		}

		Environment env = new Environment();
		env.setLocale(locale);
		env.setDealer(dealer);
		env.setPoint(point);
		env.setPaymentSystem(ps);
		env.setPromos(promos);
		env.setBonuses(bonuses);
		env.setPrinterError(printerError);
		// These session writes happen even if the module later fails to start. They also clear the
		// flag that records whether a payment was queued.
		Session.getInstance().setPack(pkg);
		Session.getInstance().setPaymentAddedToQueue(false);
		env.setPaymentModule(paymentModule);
		env.setPayoutModule(payoutModule);
		env.setProcessingModule(processingModule);
		env.setPrintModule(printModule);
		env.setEndingModule(endingModule);
		env.setReinitModule(reinitModule);
		env.setPresentModule(presentModule);
		env.setCompletiveModule(completiveModule);
		// A null initData becomes an empty map, so modules can read it without a null check.
		env.setInitData(initData != null ? initData : new HashMap<String, Object>());
		env.setRedirectProxy(redirectProxy);
		log.debug("Done");
		return env;
	}

	/**
	 * @Deprecated used getAllowedUnits(MenuItem menuItem, int type, Date date)
	 */
	@Deprecated
	public static Set<CashUnit> getAllowedUnits(MenuItem menuItem, int type) {
		// Passing a null date means the time-window check in getAllowedUnitsNew is never applied.
		return getAllowedUnits(menuItem, type, null);
	}

	/**
	 * Определяет разрешенные банкноты и монеты
	 */
	public static Set<CashUnit> getAllowedUnits(MenuItem menuItem, int type, Date date) {
		CashUnitProfile cup = null;
		try {
			cup = ReferenceManager.getInstance().getPointOptions().getCashUnitProfile();
		} catch (Exception e) {
		}
		if (cup != null) {
			log.info("Use new method");
			return getAllowedUnitsNew(menuItem, type, date);
		} else {
			log.info("Use old method");
			return getAllowedUnitsOld(menuItem, type);
		}
	}

	public static Set<CashUnit> getAllowedUnitsOld(MenuItem menuItem, int type) {
		// Only type 3 (banknotes) or type 4 (coins) is accepted. Any other value throws
		// IllegalArgumentException.
		if (type != 4 && type != 3) {
			throw new IllegalArgumentException("Type is wrong");
		}
		CashUnit[] pointUnits = null;
		try {
			pointUnits = ReferenceManager.getInstance().getPointOptions().getUnits();
		} catch (Exception e) {
		}
		CashUnit[] menuUnits = menuItem != null ? menuItem.getUnits() : null;
		// A non-empty unit list on the menu item replaces the point list completely; the two lists
		// are not merged. For example, menu units {100, 500} with point units {50, 100, 500, 1000}
		// restrict the result to 100 and 500.
		CashUnit[] units = menuUnits != null && menuUnits.length != 0 ? menuUnits : pointUnits;
		CashUnit currUnits[];
		if (type == 4) {
			currUnits = CashFactory.getDefaultInstance().getCoinUnits();
		} else {
			currUnits = CashFactory.getDefaultInstance().getCashUnits();
		}
		// TreeSet keeps the result in CashUnit's natural order and drops duplicates.
		Set<CashUnit> allowed = new TreeSet<CashUnit>();
		for (CashUnit cu : currUnits) {
			if (present(cu, units)) {
				allowed.add(cu);
			}
		}
		// This is the fallback when nothing matched and the list holds no unit of the requested
		// type. For example, a list of coins only, read for type 3, allows every banknote. If the
		// list does hold a banknote that CashFactory does not know, the result stays empty.
		if (allowed.isEmpty() && isEmptyUnits(type, units)) {
			allowed.addAll(Arrays.asList(currUnits));
		}
		log.info("Allowed " + (type == 4 ? "coins" : "banknotes") + ": " + allowed);
		return allowed;
	}

	/**
	 * A null or empty list allows every unit. A null unit is rejected. Otherwise the unit must
	 * equal some list entry.
	 */
	private static boolean present(CashUnit cu, CashUnit[] units) {
		if (units == null || units.length == 0) {
			return true;
		}
		if (cu == null) {
			return false;
		}
		for (CashUnit unit : units) {
			if (cu.equals(unit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same type rule as the old method. The menu item's profile, if it has one, replaces the point
	 * profile as a whole rather than being merged with it.
	 */
	public static Set<CashUnit> getAllowedUnitsNew(MenuItem menuItem, int type, Date date) {
		if (type != 4 && type != 3) {
			throw new IllegalArgumentException("Type is wrong");
		}
		CashUnitProfile cupPoint = null;
		try {
			cupPoint = ReferenceManager.getInstance().getPointOptions().getCashUnitProfile();
		} catch (Exception e) {
		}
		CashUnitProfile cupMenuItem = menuItem != null ? menuItem.getCashUnitProfile() : null;

		CashUnitProfile cup = cupMenuItem == null ? cupPoint : cupMenuItem;

		CashUnit currUnits[];
		if (type == 4) {
			currUnits = CashFactory.getDefaultInstance().getCoinUnits();
		} else {
			currUnits = CashFactory.getDefaultInstance().getCashUnits();
		}
		Set<CashUnit> allowed = new TreeSet<CashUnit>();
		for (CashUnit cu : currUnits) {
			if (present(cu, cup, date)) {
				allowed.add(cu);
			}
		}

		// The fallback applies only when the profile is absent, has no groups, or has no group of
		// this type. When the profile's flag for this type is off, isEmptyCashUnitProfile returns
		// false, so the set stays empty and the whole type is disabled.
		if (allowed.isEmpty() && isEmptyCashUnitProfile(type, cup)) {
			log.info("Cash unit profile is empty. Enable all units");
			allowed.addAll(Arrays.asList(currUnits));
		}

		log.info("Allowed " + (type == 4 ? "coins" : "banknotes") + ": " + allowed);
		return allowed;
	}

	/**
	 * Checks, in order: no profile means allowed; a null unit is rejected. A coin needs profile
	 * flag 2 and a banknote needs flag 1. A profile with no groups allows the unit. The first
	 * group whose unit matches decides the result; its time window is used only when flag 4 is set
	 * and a date was given. A unit with no matching group is allowed.
	 */
	private static boolean present(CashUnit cu, CashUnitProfile cup, Date date) {
		if (cup == null) {
			return true;
		}
		if (cu == null) {
			return false;
		}
		if ((cu.getType() == 4 && !cup.hasFlag((short) 2))
			|| (cu.getType() == 3 && !cup.hasFlag((short) 1))) {
			return false;
		}
		if (cup.getCashUnitGroups() == null || cup.getCashUnitGroups().length == 0) {
			return true;
		}
		for (CashUnitGroup cug : cup.getCashUnitGroups()) {
			if (cu.equals(cug.getCashUnit())) {
				if (cup.hasFlag((short) 4) && date != null) {
					return isEnable(cug, date);
				}
				return cug.isEnable();
			}
		}
		return true;
	}

	/**
	 * A group that is off is rejected before any time is computed.
	 */
	private static boolean isEnable(CashUnitGroup cug, Date date) {
		if (!cug.isEnable()) {
			return false;
		}
		try {
			// A missing start becomes 00:00:00 today and a missing end becomes 23:59:59 today.
			// Only their times of day matter after the reformatting below.
			Calendar now = Calendar.getInstance();
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			Date start = cug.getStartTime() == null ? now.getTime() : cug.getStartTime();
			now.set(Calendar.HOUR_OF_DAY, 23);
			now.set(Calendar.MINUTE, 59);
			now.set(Calendar.SECOND, 59);
			Date end = cug.getEndTime() == null ? now.getTime() : cug.getEndTime();

			// Only the time of day is compared
			Date d = timeFormatter.parse(timeFormatter.format(date));
			start = timeFormatter.parse(timeFormatter.format(start));
			end = timeFormatter.parse(timeFormatter.format(end));

			// The window includes both ends, at a resolution of seconds. For example, with start
			// 08:00:00 and end 20:00:00, a time of 20:00:00 passes but 21:15:00 is rejected.
			if (start.after(d) || end.before(d)) {
				return false;
			}
		} catch (ParseException e) {

		}
		return cug.isEnable();
	}

	/**
	 * Builds a menu item holding a new Service and a Commission built with 1. Nothing else is set
	 * on it, and the type argument is not read.
	 */
	private static MenuItem createVoidItem(ProviderType type) {
		Service service = new Service();
		Commission commission = new Commission(1);
		MenuItem mi = new MenuItem();
		mi.setService(service);
		mi.setCommission(commission);
		return mi;
	}

	/**
	 * True when the list is null or empty, or has no unit of the given type. Every entry must be
	 * non-null, because getType is called on each.
	 */
	private static boolean isEmptyUnits(int type, CashUnit[] units) {
		if (units == null || units.length == 0) {
			return true;
		}
		for (CashUnit cu : units) {
			if (cu.getType() == type) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Mirrors the profile rules in present. No profile or no groups counts as empty. A disabled
	 * type flag returns false, which blocks the enable-all fallback. Any group holding a unit of
	 * this type makes the profile non-empty. Each group's cash unit must be non-null.
	 */
	private static boolean isEmptyCashUnitProfile(int type, CashUnitProfile cup) {
		if (cup == null) {
			return true;
		}
		if ((type == 4 && !cup.hasFlag((short) 2))
			|| (type == 3 && !cup.hasFlag((short) 1))) {
			return false;
		}
		if (cup.getCashUnitGroups() == null || cup.getCashUnitGroups().length == 0) {
			return true;
		}
		for (CashUnitGroup cug : cup.getCashUnitGroups()) {
			if (cug.getCashUnit().getType() == type) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds and sends one fault operation for the money in the current keeper. The flag chooses
	 * whether the whole keeper sum is booked, or only what remains after the pack's main payment.
	 * The whole body runs inside one try, so any exception is logged and nothing reaches the
	 * caller.
	 */
	public static void sendFaultPayment(ClientInterface ci, boolean mainPaymentToChenge) {
		try {
			Random random = new Random();
			// The pack is the session's correct pack if there is one, otherwise the session pack,
			// otherwise an empty Pack. An empty pack then has to get its service and commission
			// from the last payment.
			Pack pack = Session.getInstance().getCorrectPack();

			if (pack == null) {
				pack = Session.getInstance().getPack();
			}

			if (pack == null) {
				pack = new Pack();
			}

			List<Payment> payments = pack.getPayments();
			Keeper keeper = Session.getInstance().getCurrentKeeper();
			Operation lastPayment = Session.getInstance().getLastPayment();
			Map<String, String> forms = new LinkedHashMap<String, String>();
			Map<String, String> views = new LinkedHashMap<String, String>();
			Map<String, String> titles = new LinkedHashMap<String, String>();
			Map<String, InputElement> inputElements = new LinkedHashMap<String, InputElement>();
			// Form data comes from the first payment's data after StoreHelper.clear. Each element
			// fills four maps under its own key, in insertion order. Without payments, the last
			// payment's maps are taken as they are; their entries are copied into the operation
			// further down.
			if (payments != null && !payments.isEmpty()) {
				for (InputElement ie : StoreHelper.clear(payments.get(0).getData()).values()) {
					forms.put(ie.getKey(), ie.getValue());
					views.put(ie.getKey(), ie.getValueTitle());
					titles.put(ie.getKey(), ie.getKeyTitle());
					inputElements.put(ie.getKey(), ie);
				}
			} else if (lastPayment != null) {
				forms = lastPayment.getForm();
				views = lastPayment.getViews();
				titles = lastPayment.getTitles();
				inputElements = lastPayment.getInputElements();
			}

			int id = SequenceManager.getValueQuietly("operation-id");
			PackUtility.printPack("Processing pack", pack);

			Dealer d = null;
			Point p = null;
			PaymentSystem ps = null;
			Service s = null;
			Commission com = null;
			CashlessData cd = null;
			Keeper changePayedKeeper = new Keeper();

			// A service and a commission are required, taken from the pack first and then from the
			// last payment. If either is missing, the method logs and returns without sending.
			// Cashless data is optional and stays null if neither source has it.
			if (pack.getService() != null) {
				s = pack.getService();
			} else if (lastPayment != null && lastPayment.getService() != null) {
				s = lastPayment.getService();
			} else {
				log.error("Incorrect service. Cancel payment process");
				return;
			}

			if (pack.getCommission() != null) {
				com = pack.getCommission();
			} else if (lastPayment != null && lastPayment.getCommission() != null) {
				com = lastPayment.getCommission();
			} else {
				log.error("Incorrect commission. Cancel payment process");
				return;
			}

			if (pack.getCashlessData() != null) {
				cd = pack.getCashlessData();
			} else if (lastPayment != null && lastPayment.getCashlessData() != null) {
				cd = lastPayment.getCashlessData();
			} else {
				log.error("Incorrect cashlessdata.");
			}

			// The change comes from the pack. If the session pack is a different pack by equals,
			// that pack's change is used instead. A payback type of 3 forces an empty keeper. A
			// null result is replaced by an empty keeper just below.
			if (pack.getChange() != null) {
				changePayedKeeper = pack.getChange();
				Pack sPack = Session.getInstance().getPack();
				if (sPack != null && !sPack.equals(pack)) {
					changePayedKeeper = sPack.getChange();
				}
				if (pack.getPaybackType() == 3) {
					changePayedKeeper = new Keeper();
				}
			}

			if (changePayedKeeper == null) {
				changePayedKeeper = new Keeper();
			}

			try {
				ps = ReferenceManager.getInstance().getPaymentSystem();
				d = ReferenceManager.getInstance().getDealer();
				p = ReferenceManager.getInstance().getPoint();
			} catch (Exception ex) {
				log.error("Can't generate fault payment", ex);
				return;
			}

			Operation operation = new Operation();
			operation.setFeHash(getFeHash());
			// The sequence value is reduced below 32000; for example, 70123 becomes 6123.
			operation.setIdOperation(id % 32000);
			// With the old-check property on, a keeper holding no cash reuses the last payment's
			// check number, and, under the complex cheque format, its cheque_number element.
			// Otherwise a random check number in the range 0 to 31999 is drawn.
			if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
				Operation lp = Session.getInstance().getLastPayment();
				if (keeper.getCashSum().isEmpty() && lp != null) {
					operation.setCheckNumber(lp.getCheckNumber());
					if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
						operation.getInputElements().put("cheque_number", lp.getInputElements().get("cheque_number"));
					}
				} else {
					operation.setCheckNumber(random.nextInt(32000));
					if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
						operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number", ChequeGenerator.getInstance().getChequeNumber()));
					}
				}
			} else {
				operation.setCheckNumber(random.nextInt(32000));
				if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
					operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number", ChequeGenerator.getInstance().getChequeNumber()));
				}
			}
			operation.setDate(new Date());
			operation.setService(s);
			operation.setCommission(com);
			operation.setDealer(d);
			operation.setPoint(p);
			operation.setPaymentSystem(ps);
			operation.setPaymentTool(pack.getPaymentTool());
			operation.setCashlessData(cd);

			// A fixed sum on the pack is carried as an extra bit in the operation's existing
			// flags.
			if (pack.isFixedSum()) {
				operation.setFlags(operation.getFlags() | Operation.FLAG_PAYMENT_FIXED_SUM);
			}

			Sum mainPaymentSum = new Sum();
			// Either the flag is set or the pack has no sum result. In that case the keeper's
			// cash, cashless and total sums are booked with the pack's provider fee, and
			// mainPaymentSum stays zero.
			if (mainPaymentToChenge || pack.getSumResult() == null) {
				operation.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(),
					keeper.getSum(), pack.getProviderFee()));
			} else {
				// A different session pack empties the change keeper and leaves mainPaymentSum at
				// zero. Otherwise mainPaymentSum is the pack's out plus its commission. Only the
				// remainder is booked, as cashless and total. For example, a keeper of 500 with
				// out 300 and commission 20 books 180.
				Pack sPack = Session.getInstance().getPack();
				if (sPack != null && !sPack.equals(pack)) {
					changePayedKeeper = new Keeper();
				} else {
					SumResult sr = pack.getSumResult();
					mainPaymentSum = sr.getOut().add(sr.getCommission());
				}
				operation.setSumResult(new SumResult(new Sum(), keeper.getSum().sub(mainPaymentSum), new Sum(), new Sum(), new Sum(), keeper.getSum().sub(mainPaymentSum), null));
			}
			operation.setPinCode(PinCodeGenerator.generate());
			// The PIN nominal is the keeper sum minus the paid change minus the main payment. For
			// example, 500 - 50 - 320 gives 130.
			operation.setPinCodeNominal(keeper.getSum().sub(changePayedKeeper.getSum()).sub(mainPaymentSum));
			operation.getForm().putAll(forms);
			operation.getViews().putAll(views);
			operation.getTitles().putAll(titles);
			operation.getInputElements().putAll(inputElements);
			if (lastPayment != null) {
				operation.setChangeDate(lastPayment.getDate());
			}
			operation.setLocale(Locale.getDefault());
			operation.setKeeper(keeper);
			operation.setChange(changePayedKeeper);
			operation.setChangeDate(Session.getInstance().getChangeDate());
			// For a service where ModuleHelper.toSavePayout is true, the operation is marked as a
			// safe-change payment. It keeps cash, cashless and change but zeroes the remaining
			// three sums. It also drops the PIN, uses a Commission built with 1, and empties the
			// change.
			if (ModuleHelper.toSavePayout(s)) {
				operation.setFlags(operation.getFlags() | Operation.FLAG_SAFE_SERVICE);
				log.info("Set payment to safe change service");
				SumResult sumRes = operation.getSumResult();
				operation.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), new Sum(), new Sum(), sumRes.getProviderFee()));
				operation.setPinCode(null);
				operation.setPinCodeNominal(null);
				operation.setCommission(new Commission(1));
				operation.setChange(new Keeper());
			}

			operation.setFraudControlRule(pack.getFraudControlRule());
			// The processing result is only logged; the caller never sees it.
			log.info("Process fault payment " + operation + " with result: " + ci.process(operation));
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	/**
	 * Отправка платежа с учетом правил аварийной отмены платежей в связи с
	 * разрешением онлайн чеков. Если оригинальный платеж был "онлайн" оригинал
	 * отменятся
	 */
	public static void sendFaultOnlinePayment(ClientInterface ci) {

		// Runs in two stages. First, any last payment is resent after CbcUtil prepares it for
		// cancellation. Then a fault operation is sent, but only when there is a pack with a
		// payback type other than 0. As in sendFaultPayment, any exception is logged, not
		// propagated.
		try {
			Random random = new Random();

			Pack pack = Session.getInstance().getCorrectPack();

			if (pack == null) {
				pack = Session.getInstance().getPack();
			}

			List<Payment> payments = pack == null ? null : pack.getPayments();
			Keeper keeper = Session.getInstance().getCurrentKeeper();
			Operation lastPayment = Session.getInstance().getLastPayment();

			if (lastPayment != null) {
				// Moves the last processing time 240000 ms (4 minutes) before now, before CbcUtil
				// and process see the operation.
				lastPayment.setLastProcess(System.currentTimeMillis() - 4 * 60000);
				CbcUtil.cancelOnlineOperationWithPINAfterReboot(lastPayment, pack);
				ProcessingResult result = ci.process(lastPayment);

				log.info("Process fault cancel - payment " + lastPayment + " with result: " + result);
			}

			// Unlike sendFaultPayment, there is no fallback to an empty Pack. Without a pack, or
			// with payback type 0, only the cancel stage runs.
			if (pack != null && pack.getPaybackType() != 0) {
				Map<String, String> forms = new LinkedHashMap<String, String>();
				Map<String, String> views = new LinkedHashMap<String, String>();
				Map<String, String> titles = new LinkedHashMap<String, String>();
				Map<String, InputElement> inputElements = new LinkedHashMap<String, InputElement>();
				if (payments != null && !payments.isEmpty()) {
					for (InputElement ie : StoreHelper.clear(payments.get(0).getData()).values()) {
						forms.put(ie.getKey(), ie.getValue());
						views.put(ie.getKey(), ie.getValueTitle());
						titles.put(ie.getKey(), ie.getKeyTitle());
						inputElements.put(ie.getKey(), ie);
					}
				} else if (lastPayment != null) {
					forms = lastPayment.getForm();
					views = lastPayment.getViews();
					titles = lastPayment.getTitles();
					inputElements = lastPayment.getInputElements();
				}

				int id = SequenceManager.getValueQuietly("operation-id");
				PackUtility.printPack("Processing pack", pack);
				Dealer d;
				Point p;
				PaymentSystem ps;
				Service s;
				Commission com;
				CashlessData cd = null;
				Keeper changePayedKeeper = new Keeper();

				if (pack.getService() != null) {
					s = pack.getService();
				} else if (lastPayment != null && lastPayment.getService() != null) {
					s = lastPayment.getService();
				} else {
					log.error("Incorrect service. Cancel payment process");
					return;
				}

				if (pack.getCommission() != null) {
					com = pack.getCommission();
				} else if (lastPayment != null && lastPayment.getCommission() != null) {
					com = lastPayment.getCommission();
				} else {
					log.error("Incorrect commission. Cancel payment process");
					return;
				}

				if (pack.getCashlessData() != null) {
					cd = pack.getCashlessData();
				} else if (lastPayment != null && lastPayment.getCashlessData() != null) {
					cd = lastPayment.getCashlessData();
				} else {
					log.error("Incorrect cashlessdata.");
				}

				if (pack.getChange() != null) {
					changePayedKeeper = pack.getChange();
					Pack sPack = Session.getInstance().getPack();
					if (sPack != null && !sPack.equals(pack)) {
						changePayedKeeper = sPack.getChange();
					}
					if (pack.getPaybackType() == 3) {
						changePayedKeeper = new Keeper();
					}
				}

				if (changePayedKeeper == null) {
					changePayedKeeper = new Keeper();
				}

				try {
					ps = ReferenceManager.getInstance().getPaymentSystem();
					d = ReferenceManager.getInstance().getDealer();
					p = ReferenceManager.getInstance().getPoint();
				} catch (Exception ex) {
					log.error("Can't generate fault payment", ex);
					return;
				}

				Operation operation = new Operation();
				operation.setFeHash(getFeHash());
				operation.setIdOperation(id % 32000);
				// In this variant, reusing the last check number also copies its cheque_number
				// element, whether or not the complex cheque format is on.
				if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
					Operation lp = Session.getInstance().getLastPayment();
					if (keeper.getCashSum().isEmpty() && lp != null) {
						operation.setCheckNumber(lp.getCheckNumber());
						operation.getInputElements().put("cheque_number", lp.getInputElements().get("cheque_number"));
					} else {
						operation.setCheckNumber(random.nextInt(32000));
						if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
							operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number", ChequeGenerator.getInstance().getChequeNumber()));
						}
					}
				} else {
					operation.setCheckNumber(random.nextInt(32000));
					if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
						operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number", ChequeGenerator.getInstance().getChequeNumber()));
					}
				}
				operation.setDate(new Date());
				operation.setService(s);
				operation.setCommission(com);
				operation.setDealer(d);
				operation.setPoint(p);
				operation.setPaymentSystem(ps);
				operation.setPaymentTool(pack.getPaymentTool());
				operation.setCashlessData(cd);

				if (pack.isFixedSum()) {
					operation.setFlags(operation.getFlags() | Operation.FLAG_PAYMENT_FIXED_SUM);
				}

				// The pack must have a sum result here; a null one raises an exception that the
				// outer catch logs. Only the total is booked: the keeper sum minus the pack's out
				// and commission. The PIN nominal uses the same remainder, without subtracting the
				// change.
				SumResult sr = pack.getSumResult();
				Sum mainPaymentSum = sr.getOut().add(sr.getCommission());
				operation.setSumResult(new SumResult(new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), keeper.getSum().sub(mainPaymentSum), null));
				operation.setPinCode(PinCodeGenerator.generate());
				operation.setPinCodeNominal(keeper.getSum().sub(mainPaymentSum));
				operation.getForm().putAll(forms);
				operation.getViews().putAll(views);
				operation.getTitles().putAll(titles);
				operation.getInputElements().putAll(inputElements);
				operation.setLocale(Locale.getDefault());
				operation.setKeeper(keeper);
				operation.setChange(changePayedKeeper);
				operation.setChangeDate(Session.getInstance().getChangeDate());
				if (ModuleHelper.toSavePayout(s)) {
					operation.setFlags(operation.getFlags() | Operation.FLAG_SAFE_SERVICE);
					log.info("Set payment to safe change service");
					SumResult sumRes = operation.getSumResult();
					operation.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), new Sum(), new Sum(), sumRes.getProviderFee()));
					operation.setPinCode(null);
					operation.setPinCodeNominal(null);
					operation.setCommission(new Commission(1));
					operation.setChange(new Keeper());
				}

				operation.setFraudControlRule(pack.getFraudControlRule());
				ProcessingResult result = ci.process(operation);
				log.info("Process fault payment " + operation + " with result: " + result);
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	/**
	 * Replaces the session pack with a payout pack of payment type 2. The new pack holds one
	 * payment with the first original payment's data and an empty sumOut, plus the same service
	 * and commission. Its keeper contains the original sum result's change as payback. The
	 * original pack must have a sum result, and nothing here catches the failure if it does not.
	 */
	public static void preparePackToDefferedPayback() {
		Pack pack = Session.getInstance().getPack();
		if (pack == null) {
			return;
		}
		log.info("Do deferred payback");
		Pack pb = new Pack();
		pb.setPaymentType(2);
		Payment payment = new Payment();
		if (pack.getPayments() != null && !pack.getPayments().isEmpty() && pack.getPayments().get(0) != null) {
			payment.setData(pack.getPayments().get(0).getData());
		}
		payment.setSumOut(new Sum());
		pb.getPayments().add(payment);
		pb.setService(pack.getService());
		pb.setCommission(pack.getCommission());
		Keeper keeper = new Keeper();
		keeper.addPayback(pack.getSumResult().getChange());
		pb.setKeeper(keeper);
		pb.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), keeper.getSum(), null));
		Session.getInstance().setPack(pb);
		PackUtility.printPack("Deferred payout pack", pb);
	}

	/**
	 * Concatenates vendor, model, serial, port and protocol for the banknote acceptor, then for
	 * the coin acceptor, skipping a device whose device or info is missing. Returns the Base64
	 * form of the SHA-256 digest: a 32-byte digest gives a 44-character string. Returns null only
	 * when SHA-256 is unavailable.
	 */
	public static String getFeHash() {
		StringBuilder sb = new StringBuilder();
		if (DeviceSummaryInit.getCashAcceptor() != null) {
			DeviceInfo info = DeviceSummaryInit.getCashAcceptor().getInfo();
			if (info != null) {
				sb.append(info.getVendor());
				sb.append(info.getModel());
				sb.append(info.getSerial());
				sb.append(info.getPort());
				sb.append(info.getProto());
			}
		}
		if (DeviceSummaryInit.getCoinAcceptor() != null) {
			DeviceInfo info = DeviceSummaryInit.getCoinAcceptor().getInfo();
			if (info != null) {
				sb.append(info.getVendor());
				sb.append(info.getModel());
				sb.append(info.getSerial());
				sb.append(info.getPort());
				sb.append(info.getProto());
			}
		}

		try {
			return getBase64(getSHA256(sb.toString()));
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	private static byte[] getSHA256(String source) throws NoSuchAlgorithmException {
		byte[] res = null;
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.reset();
		// String.getBytes uses the platform default charset, so the same device text can hash
		// differently on platforms with different defaults.
		md.update(source.getBytes());
		res = md.digest();
		return res;
	}

	private static String getBase64(byte[] source) {
		// encodeBase64 without chunking yields a single line in the standard alphabet. The
		// resulting bytes are turned into a String with the default charset.
		return new String(Base64.encodeBase64(source));
	}
}
