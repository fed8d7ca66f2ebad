/*
 * Settles the change left over from a payment. process() reads the session pack and, by its
 * payback type, passes to the present module, sends the change to a phone as a server operation,
 * starts a deferred payout, or hands a save-service pack to processing. The session pack is shared
 * state: the screen listener swaps it for a change-only pack when the user first picks a service,
 * keeping the original so a later cancel can still pay out from it. process() must run first,
 * because the cancel dialog and the listener read the environment it stores.
 */
package ru.torteza.module.reinit;

import i18n.B;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.ChequeGenerator;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.ending.SimpleEndingModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.operation.Operation;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.PinCodeGenerator;

public class BaseReinitModule implements ReinitModule {

    private ApplicationContext context;
    private Environment environment;
    private LocalScreenListener listener;
    private Logger log;
    /**
     * Default processing module; the listener installs it into the environment for each chosen
     * service.
     */
    private ProcessingModule pm;
    /**
     * Replaced by the listener with an ending module built for the chosen menu item.
     */
    private EndingModule em;
    /**
     * Set on every listener action; run when the user declines the cancel dialog or a chosen
     * service fails to start.
     */
    private Runnable cancelListener;
    /**
     * Tells onCancel whether the session pack has been replaced; process() resets it on every run.
     */
    private boolean packChanged;
    /**
     * The session pack as it was before the listener replaced it; read by onCancel while
     * packChanged is true.
     */
    private Pack originalPack;

    public BaseReinitModule(ApplicationContext context) {
	this.context = context;
	pm = new ObsoleteProcessingModule(context);
	em = new SimpleEndingModule(context);
	listener = new LocalScreenListener();
	log = Logger.getLogger("pay");
    }

    @Override
    public void process(Environment environment) {
	packChanged = false;
	Logger.getLogger("pay").info(B.get("Module.reinit", environment.getLocale()));
	context.setModule(this);
	this.environment = environment;
	Pack pack = Session.getInstance().getPack();
	PackUtility.printPack("Reinit module payout pack", pack);
	// Every payback branch runs only when the change is non-null and non-empty; otherwise the flow
	// goes straight to the present module.
	if (pack.getSumResult().getChange() != null && !pack.getSumResult().getChange().isEmpty()) {
	    if (pack.getPaybackType() == 3) {
		log.info("Do payout to service");
		environment.getPresentModule().takePresent(environment);
	    } else if (pack.getPaybackType() == 6 && pack.getPaybackData() instanceof InputElement) {
		toReinitMobile(pack);
		environment.getPresentModule().takePresent(environment);
	    } else if (pack.getPaybackType() == 4) {
		log.info("Do deferred payback");
		// Builds a payment-type-2 pack with one payment whose out sum is empty and which carries
		// the original first payment's data; the original pack must hold at least one payment.
		Pack pb = new Pack();
		pb.setPaymentType(2);
		Payment parent = Session.getInstance().getPack().getPayments().get(0);
		Payment payment = new Payment();
		payment.setSumOut(new Sum());
		payment.setData(parent.getData());
		pb.getPayments().add(payment);
		pb.setService(Session.getInstance().getPack().getService());
		pb.setCommission(Session.getInstance().getPack().getCommission());
		Keeper keeper = new Keeper();
		// The keeper holds only the change, and its total goes into the payout pack's SumResult
		// with all other amounts left empty.
		keeper.addPayback(Session.getInstance().getPack().getSumResult().getChange());
		pb.setKeeper(keeper);
		pb.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), keeper.getSum(), null));
		// Replaces the session pack before startPayout, which works from the session pack.
		Session.getInstance().setPack(pb);
		PackUtility.printPack("Deferred payout pack", pb);
		environment.getPayoutModule().startPayout(environment);
	    } else if (pack.getPaybackType() == 5) {
		log.info("Do to save service payback");
		Pack pb = new Pack();
		pb.setPaymentType(2);
		Payment parent = Session.getInstance().getPack().getPayments().get(0);
		Payment payment = new Payment();
		payment.setSumOut(new Sum());
		payment.setData(parent.getData());
		pb.getPayments().add(payment);
		pb.setService(Session.getInstance().getPack().getService());
		pb.setCommission(Session.getInstance().getPack().getCommission());
		Keeper keeper = new Keeper();
		keeper.addPayback(Session.getInstance().getPack().getSumResult().getChange());
		pb.setKeeper(keeper);
		pb.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), keeper.getSum(), null));
		// Same pack as the deferred branch, but marked type 5 and sent to the processing module
		// instead of the payout module.
		pb.setPaybackType(5);
		Session.getInstance().setPack(pb);
		PackUtility.printPack("Do to save service pack", pb);
		environment.getProcessingModule().process(environment);
	    } else if (pack.getSumResult().getChange() != null && !pack.getSumResult().getChange().isEmpty() && pack.getPaybackType() != 3) {
		log.info("Payment has payback, but payback already make. ");
		environment.getPresentModule().takePresent(environment);
	    }
	} else {
	    log.info("Payment has no payback");
	    environment.getPresentModule().takePresent(environment);
	}
    }

    @Override
    public int getType() {
	return 9;
    }

    @Override
    public int getInactivityTimeout() {
	return 120;
    }

    @Override
    public void cancel(Intent intent) {
	// Routes a cancel request to the same confirmation dialog as the Exit action.
	onCancel(true);
    }

    private void onCancel(boolean timeout) {
	log.info("Request to cancel payback");

	// Question dialog with a 20-unit timeout and UserCase.Ok passed as its last argument; text
	// follows the environment's locale.
	DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Module.reinit.cancel", environment.getLocale()), 20, DC.cases(9, environment.getLocale()), UserCase.Ok);
	dialog.addListener(new DialogListener() {

	    public void dialogClosed(UserCase userCase) {
		log.info("User make choise " + userCase);
		if (userCase == UserCase.Ok) {
		    log.info("Exit to main menu, generate payout operation");
		    // After the listener swapped in a change-only pack, the original pack still holds the
		    // service, commission and payment data, so it becomes the source.
		    Pack source = packChanged ? originalPack : Session.getInstance().getPack();
		    Pack pack = new Pack();
		    pack.setPaymentType(2);
		    Payment parent = source.getPayments().get(0);
		    Payment payment = new Payment();
		    payment.setSumOut(new Sum());
		    payment.setData(parent.getData());
		    // Save-payout sources get type 5; all others get type 1 plus a cash-back card pairing
		    // a generated PIN with the change amount.
		    if (ModuleHelper.toSavePayout(source)) {
			pack.setPaybackType(5);
		    } else {
			pack.setPaybackType(1);
			pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), source.getSumResult().getChange()));
		    }
		    pack.getPayments().add(payment);
		    pack.setService(source.getService());
		    pack.setCommission(source.getCommission());
		    Keeper keeper = new Keeper();
		    keeper.addPayback(source.getSumResult().getChange());
		    pack.setKeeper(keeper);
		    pack.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), keeper.getSum(), null));
		    // The new pack must be in the session before processing starts, because process()
		    // works from the session.
		    Session.getInstance().setPack(pack);
		    environment.getProcessingModule().process(environment);
		} else {
		    log.info("Cancel action");
		    // Declining resumes the screen through the callback saved by the last listener action.
		    ModuleHelper.invoke(cancelListener);
		}
	    }
	});
	dialog.show(context.getShell());
    }

    /**
     * Sends the change to the phone number in the pack's payback data as an offline operation for
     * the payback service, filed under form key id1.
     */
    private void toReinitMobile(Pack pack) {
	InputElement phone = (InputElement) pack.getPaybackData();
	Random random = new Random();
	int id = SequenceManager.getValueQuietly("operation-id");
	Operation operation = new Operation();
	operation.setFeHash(PaymentHelper.getFeHash());
	// Operation ids and check numbers are kept below 32000; for example a sequence value of 70001
	// gives id 6001, and the check number is random in 0 to 31999.
	operation.setIdOperation(id % 32000);
	operation.setCheckNumber(random.nextInt(32000));
	if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
	    operation.getInputElements().put("cheque_number", new InputElement("cheque_number", "cheque_number", ChequeGenerator.getInstance().getChequeNumber()));
	}
	operation.setDate(new Date());
	operation.setService(pack.getPaybackService());
	// Default commission for the mobile operation; replaced only when the menu-commission path
	// below succeeds with no change left.
	operation.setCommission(new Commission(1));
	operation.setDealer(environment.getDealer());
	operation.setPoint(environment.getPoint());
	operation.setPaymentSystem(environment.getPaymentSystem());
	operation.getForm().put("id1", phone.getValue());
	operation.getViews().put("id1", phone.getValueTitle());
	operation.getTitles().put("id1", phone.getKeyTitle());
	operation.getInputElements().put("id1", new InputElement("id1", phone.getKeyTitle(), phone.getValue(), phone.getValueTitle(), 0));
	Keeper keeper = Session.getInstance().getCurrentKeeper();
	// The keeper total goes into both the third and fourth positions, with the last two amounts
	// empty.
	operation.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), keeper.getSum(), keeper.getSum(), new Sum(), new Sum(), null));

	// Optional: recompute the amounts with the commission of the menu item bound to the payback
	// service.
	if (AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm", false)) {
	    MenuByServiceIdVisitor v = new MenuByServiceIdVisitor(pack.getPaybackService().getId());
	    MenuUtils.processMenu(v);
	    if (v.getMenuItem() != null) {
		SumResult sr = CommissionCalculator.calculate(keeper.getSum(), keeper,
			v.getMenuItem().getCommission(),
			pack.getPaybackService().getMinComm(),
			pack.getPaybackService().getCommission(),
			null, pack.getPaybackService().getMaxSum(),
			null, new Date(), "CASH",
			v.getMenuItem().isIgnoreMinMaxCommission(),
			pack.getProviderFee());
		// An empty out sum leaves the default operation untouched; a full result with no change
		// replaces the amounts and commission.
		if (!sr.getOut().isEmpty()) {
		    if (sr.getChange().isEmpty()) {
			operation.setSumResult(sr);
			operation.setCommission(v.getMenuItem().getCommission());
		    } else {
			operation.setService(pack.getService());
			operation.setCommission(pack.getCommission());
			operation.setPaymentTool(pack.getPaymentTool());
			operation.setCashlessData(pack.getCashlessData());
			operation.setPaybackType(1);
			operation.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(), new Sum(), new Sum(), keeper.getSum(), null));
			for (InputElement ie : StoreHelper.clear(pack.getPayments().get(0).getData()).values()) {
			    operation.getForm().put(ie.getKey(), ie.getValue());
			    operation.getViews().put(ie.getKey(), ie.getValueTitle());
			    operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
			    operation.getInputElements().put(ie.getKey(), ie);
			}
		    }
		}
	    }
	}

	Operation lastPayment = Session.getInstance().getLastPayment();
	if (lastPayment != null) {
	    operation.setChangeDate(Session.getInstance().getChangeDate());
	}
	operation.setLocale(Locale.getDefault());
	operation.setKeeper(keeper);
	operation.setChange(new Keeper());
	// Overwrites the change date on every path, whether or not a last payment exists.
	operation.setChangeDate(Session.getInstance().getChangeDate());
	operation.setOfflinePayment(true);

	try {
	    ProcessingResult process = context.getServerConnector().process(operation);
	    log.info("Process mobile change " + operation + " with result: " + process);
	    if (process != null && process.getType() == ProcessingResultType.Ok) {
		// The current keeper is cleared only on an Ok result, so that money is not counted again;
		// a null result or a connector error leaves it set.
		Session.getInstance().setCurrentKeeper(null);
		// The check is printed only when the original service, not the payback service, asks for a
		// single check on mobile change.
		if (pack.getService().isPrintSingleCheckOnMobileChange()) {
		    context.getPrinterQueue().print(operation);
		}
	    }
	} catch (ConnectorException ex) {
	    // A connector failure is only logged; the caller still continues to the present module.
	    log.error(ex);
	}
    }

    private class LocalScreenListener extends ScreenAdapter {

	/**
	 * Source of the redirect parameters passed to the input module of the chosen service.
	 */
	private Pack prevPack;

	public void setPack(Pack pack) {
	    this.prevPack = pack;
	}

	@Override
	public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
	    BaseReinitModule.this.cancelListener = cancelListener;
	    if (ActionType.isNext(action)) {
		// A Next action must carry the chosen MenuItem under the key item.
		MenuItem mi = (MenuItem) data.get("item");
		log.info("Select: " + mi.getService().getName() + ", id=" + mi.getService().getId());
		InputModule im = InputModuleFactory.getModule(mi.getService().getProviderType());
		String srvId = mi.getService().getName() + "," + mi.getService().getId();
		String messageId = null;
		try {
		    // Only the first selection swaps the pack, so originalPack always keeps the real
		    // payment pack, even after several selections.
		    if (!packChanged) {
			// replace the session pack once with a pack holding only the change
			Pack pack = new Pack();
			Keeper keeper = new Keeper();
			keeper.addPayback(Session.getInstance().getPack().getSumResult().getChange());
			pack.setKeeper(keeper);
			originalPack = Session.getInstance().getPack();
			Session.getInstance().setPack(pack);
			packChanged = true;
		    }
		    // Falls back to a simple ending module when the factory has none for this item.
		    em = ModuleFactory.createEndingModule(context, mi, new SimpleEndingModule(context));
		    environment.setMenuItem(mi);
		    environment.setProcessingModule(pm);
		    environment.setEndingModule(em);
		    Date now = new Date();
		    // Unit kinds 4 and 3 are coins and notes, as the setters show, both filtered for the
		    // item at the same moment.
		    environment.setAllowedCoins(PaymentHelper.getAllowedUnits(mi, 4, now));
		    environment.setAllowedNotes(PaymentHelper.getAllowedUnits(mi, 3, now));
		    // Pre-fills the input module with parameters from prevPack for this service id.
		    environment.setInitData(ModuleHelper.getPaymentParams(prevPack, "" + mi.getService().getId()));
		    log.info("Redirect params: " + environment.getInitData());
		    im.start(environment, null);
		} catch (DescriptionException ex) {
		    log.error("Can't run module", ex);
		    context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, srvId + "->DescriptionError: " + ex.getMessage()));
		    messageId = "Module.entry.create.desc";
		    ModuleHelper.invoke(cancelListener);
		} catch (ModuleInitException ex) {
		    log.error("Can't run module", ex);
		    context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, srvId + "->InitError: " + ex.getMessage()));
		    messageId = "Module.entry.create.init";
		    ModuleHelper.invoke(cancelListener);
		} catch (Throwable ex) {
		    log.error("Unknown error", ex);
		    context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, srvId + "->Unknown: " + ex.getMessage()));
		    messageId = "Module.entry.create.init";
		    ModuleHelper.invoke(cancelListener);
		}
		if (messageId != null) {
		    // Error dialog with a 10-unit timeout, shown only after a failed start.
		    DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get(messageId, environment.getLocale()), 10, DC.cases(1), UserCase.Ok);
		    context.showDialog(dlg);
		}

	    } else if (ActionType.isExit(action)) {
		log.info("User press Exit");
		// Exit asks for confirmation instead of leaving at once.
		onCancel(false);
	    }
	}
    }
}
