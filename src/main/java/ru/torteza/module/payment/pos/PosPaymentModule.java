/*
 * Runs a bank-card payment for the current session pack on the POS terminal returned by
 * TermEnv.getPos(). _startPayment either shows a numeric screen to collect the sum or goes
 * straight to processPay, which picks one of three commission paths and calls toPay to queue a
 * CashlessOperation. The terminal answers through ResultListener, which on success fills the
 * pack's sums, keeper, payments and cashless data and hands the environment to the processing
 * module. EventListener switches the info screens while the terminal waits for a card or PIN. The
 * fields activeRunnable, data and groupSums carry state between these steps.
 */
package ru.torteza.module.payment.pos;

import i18n.B;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LoggerId;
import ru.torteza.app.TermEnv;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.ActiveRunnable;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.screen.ActionType;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.operation.CashlessData;
import ru.torteza.pos.CardPaymentResult;
import ru.torteza.pos.CashlessOperation;
import ru.torteza.pos.PosEventListener;
import ru.torteza.pos.PosResultListener;
import ru.torteza.pos.TortezaPos;
import ru.torteza.pos.TortezaPosException;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.FinUtils;

/**
 * Card payment through TortezaPos. It asks for a sum when none is set, adds commission under the
 * "BANKCARD" type, sends a cashless operation, and on success fills the pack and hands it to the
 * processing module.
 */
public class PosPaymentModule extends BasePaymentModule {
    /*
     * Отображается для ввода суммы для оплаты с помощью карты
     */
    private static final String ST_INPUT_SUM_DECOR = "card";
    /*
     * Отображается при платеже карточкой пока идет фаза обработки
     */
    private static final String ST_POS_CONTROL_DECOR = "card/pos";
    /*
     * Отображается перед шагом ввода карты пользователем
     */
    private static final String ST_CARD_REQUIRED_DECOR = "card/insert";
    /*
     * Отображается перед шагом ввода пин кода пользователем
     */
    private static final String ST_PIN_REQUIRED_DECOR = "card/pin";
    /*
     * Отображается когда идет процесс извлечения карты
     */
    private static final String ST_TAKE_CARD_DECOR = "card/take";
    
    /**
     * Field ids shared by the sum screen description and the maps passed to it. KEY_SUM is the
     * input field; the other two are filled by onRequest with the commission and the total to be
     * charged.
     */
    private static final String KEY_SUM = "sum";
    private static final String KEY_SUM_COMM = "sum_comm";
    private static final String KEY_SUM_WRITE_OFF = "sum_write_off";
    
    private static final Logger log = LoggerId.PAY;

    /**
     * Fetched once in the constructor; all payment jobs and break requests go to this instance.
     */
    private final TortezaPos pos;
    
    /**
     * Created once and reused. Its text is reset to the localized "Dialog.wait" string on each
     * _startPayment, and it is shown for the online-processing event.
     */
    private final WaitScreen waitScreen;
    
    /**
     * Set only on the path without terminal events, so the stop call in cancel and onSuccess has
     * something to quit; _startPayment clears it to null so a later stop does not quit an older
     * runnable.
     */
    private ActiveRunnable activeRunnable;
    
    /**
     * Initial values for the sum screen, rebuilt only when the sum has to be asked for.
     */
    private Map<String, Object> data;
    
    /**
     * Written only on the divided-commission path of processPay and read in onSuccess, so the
     * split after payment uses the same list that was charged.
     */
    private List<Sum> groupSums;
    
	/**
	 * Only the wait screen is built here; the environment is not known until _startPayment.
	 */
	public PosPaymentModule(ApplicationContext context) {
		super(context);
		this.pos = TermEnv.getPos();
        this.waitScreen = ComponentFactory.getInstance().createWaitScreen("");
	}

	@Override
	public void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
		// Stored before anything else because the sum screen, commission calculation and result
		// listeners all read environment later.
		this.environment = environment;
		context.setModule(this);
		// Clears the runnable left by a previous payment on this module.
		activeRunnable = null;
		Pack pack = Session.getInstance().getPack();
		waitScreen.setText(B.get("Dialog.wait", environment.getLocale()));
        Sum opr = pack.getOperationSum();
        List<Sum> packSums = PackUtility.getPackSums(pack);

        // The sum is asked for only when the pack has neither an operation sum nor per-payment
        // sums; otherwise processPay works from whichever is present.
        if ( FinUtils.isEmpty(opr) && packSums == null) {
            data = new HashMap<String, Object>();
            log.info("Purchase sum is not set, open numeric screen");
            Sum recommendedSum = Session.getInstance().getPack().getRecommendedSum();
            log.info("Recommended sum: " + recommendedSum);
            if (recommendedSum != null) {
                // The recommended sum's basic value goes through integer division by 100, so a
                // basic sum of 12345 prefills the field with "123" and the remainder is dropped.
                data.put(KEY_SUM, new InputElement(KEY_SUM, KEY_SUM, Integer.toString(recommendedSum.getBasicSum() / 100)));
            }
            showSumScreen();
        } else {
            processPay(opr);
        }
	}

	@Override
	public void cancel(Intent intent) {
		stopSimulateUserActions();
		if (intent != null) {
			intent.process();
		}else {
			new ExitIntent(context).process();
		}
	}

	/**
	 * On an InitException the module exits through cancel(null) rather than leaving the user on a
	 * half-built screen.
	 */
	private void showSumScreen() {
        try {
            CommonScreen cs = CommonScreenStore.getScreen("digital", ST_INPUT_SUM_DECOR);
            cs.setListener(new LocalSumScreenListener(cs));
            Pack pack = Session.getInstance().getPack();
            cs.init(createSumScreenDescription(environment.getLocale(),pack.getService()), InitModuleHelper.buildScreenInit(environment, data));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException ex) {
            cancel(null);
            log.info("Error creating sum screen", ex);
        }
    }
	
    /**
     * Builds the sum-entry description: one numeric field with up to 5 integer and 2 decimal
     * digits, a digital keyboard using '.' as separator, and a range validator whose bounds also
     * fill the help text.
     */
    private ScreenDescription createSumScreenDescription(final Locale locale, Service s) {
        ScreenDescription sd = new ScreenDescription("digital");
        sd.setTitle(B.get("Module.payment.card.set-sum.title", locale));
        sd.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.sum-set.screen.decor", "commission"));
        sd.setButtons(null);
        NumericField nf = new NumericField();
        nf.setId(KEY_SUM);
        nf.setUnitCount(5);
        nf.setDecimalCount(2);
        nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
        nf.setFlags(2);

        // Both bounds default to 1, so with no service the only accepted value is 1.
        double min=1,max=1;
        
        // Service-level max and min are taken first; any limit with payment schema 2 then
        // overwrites both, and when several such limits exist the last one in the list wins. For a
        // service max of 15000, min of 10 and no schema-2 limit, the range is 10 to 15000.
        if (s!=null){
            if (s.getMaxSum()!=null){
                max=s.getMaxSum().getSum();
            }
            if (s.getMinSum()!=null){
                min=s.getMinSum().getSum();
            }
            if (s.getLimits()!=null){
                for (ServiceLimit ls:s.getLimits()){
                    if (ls.getPaymentSchema() == 2){
                        max=ls.getMaxSum().getSum();
                        min=ls.getMinSum().getSum();
                    }
                }
            }
        }
        
        // The bounds are narrowed from double to float for the validator, while the help text
        // below is formatted from the double values.
        nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range((float)min, (float)max))));
        nf.setTitle(B.get("Module.payment.card.set-sum.message", locale));
        nf.setHelp(MessageFormat.format(B.get("Module.payment.card.set-sum.help", locale), min, max));
        sd.setSequence(new FieldSequence(Collections.singletonList(nf)));
        return sd;
    }

    /**
     * Listens to the sum screen. The cast is kept only for dynamic screens because only those can
     * take live updates from onRequest.
     */
    private class LocalSumScreenListener extends ScreenAdapter {
        private final CommonDynamicScreen cds;

        LocalSumScreenListener(CommonScreen cs) {
            if (cs instanceof CommonDynamicScreen) {
                this.cds = (CommonDynamicScreen) cs;
            } else {
                this.cds = null;
            }
        }
        
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action on sum screen: " + action);
            // On Next the entered text is parsed, stored as the pack's operation sum, and the
            // normal payment path runs with it; Prev goes back to the input module and Exit leaves
            // the flow, both through cancel.
            if (ActionType.isNext(action)) {
                Sum opr = new Sum(Double.parseDouble(((InputElement) data.get(KEY_SUM)).getValue()));
                Session.getInstance().getPack().setOperationSum(opr);
                processPay(opr);
            } else if (ActionType.isExit(action)) {
                log.info("User select cancel");
                cancel(new ExitIntent(context));
            } else if (ActionType.isPrev(action)) {
                log.info("User select back");
                cancel(new BackIntent(environment.getInputModule()));
            }
        }

        /**
         * Recomputes the commission preview each time the screen asks. Empty input or "0" shows
         * zero commission and zero total instead of calling the calculator.
         */
        public void onRequest(String arg) {
            HashMap<String, Object> m = new HashMap<String, Object>();
            if (arg != null && !arg.isEmpty() && !"0".equals(arg)) {
                Sum opr = new Sum(Double.parseDouble(arg));
                log.info("Sum purchase: " + opr);
                Pack pack = Session.getInstance().getPack();
                // Same "BANKCARD" calculation as toPay(Sum), so the preview matches what will be
                // charged on the single-sum path.
                Sum in = CommissionCalculator.calculate(
                        opr,
                        1.0,
                        pack.getCommission(),
                        pack.getService().getMinComm(),
                        pack.getService().getCommission(),
                        environment.getDateOfStartPayment(),
                        "BANKCARD",
                        environment.getMenuItem().isIgnoreMinMaxCommission(),
                        pack.getProviderFee());
                log.info("Sum in: " + in);
                // Commission is the total minus the entered sum: for an entered 100 and a
                // calculated total of 105, commission shows 5 and the write-off shows 105.
                m.put(KEY_SUM_COMM, in.sub(opr));
                m.put(KEY_SUM_WRITE_OFF, in);
            } else {
                m.put(KEY_SUM_COMM, new Sum());
                m.put(KEY_SUM_WRITE_OFF, new Sum());
            }
            if (cds != null) {
                cds.updateData(m);
            }
        }
    }
    
    
	
    /**
     * Single-sum path: computes the total with commission for the purchase sum and charges it
     * without group split.
     */
    private void toPay(final Sum opr) {
        Pack pack = Session.getInstance().getPack();
        Sum in = CommissionCalculator.calculate(
                opr,
                1.0,
                pack.getCommission(),
                pack.getService().getMinComm(),
                pack.getService().getCommission(),
                environment.getDateOfStartPayment(),
                "BANKCARD",
                environment.getMenuItem().isIgnoreMinMaxCommission(),
                pack.getProviderFee());
        toPay(opr, in, false);
    }
    
    /**
     * Queues the card job for the total in. When the terminal reports events, screens follow those
     * events; otherwise the module starts simulated user activity and shows the generic POS
     * control screen itself before queuing the job.
     */
    private void toPay(final Sum opr, final Sum in, final boolean groupComm) {
        try {
            log.info("Sum in: " + in);
            log.info("Sum purchase: " + opr);

            String currency = CashFactory.getDefaultInstance().getCurrency();
            log.info("Event supported: " + pos.isEventsSupported());
            log.info("Start cashless operation");
            // The event listener is attached only when the terminal supports events; the other
            // branch passes null.
            if (pos.isEventsSupported()) {
                pos.addPaymentJob(new CashlessOperation(
                		in.getBasicSum(),
                		currency,
                        new ResultListener(in, opr, groupComm),
                        new EventListener()));
            } else {
                startSimulateUserActions();
                onShow(ST_POS_CONTROL_DECOR, "Screen.pos.control");
                pos.addPaymentJob(new CashlessOperation(
                		in.getBasicSum(),
                		currency, 
                        new ResultListener(in, opr, groupComm),
                        null));
            }
        } catch (TortezaPosException e) {
            // A failure to queue the job shows an error dialog and, once it is closed, exits the
            // payment.
            log.error("Error on add payment job", e);
            showDialog(DialogType.Error, "Provider.card.error2", new DialogListener() {
                @Override
                public void dialogClosed(UserCase actionId) {
                    cancel(null);
                }
            });
        }
    }
    
    /**
     * Имитирует действия пользователя.
     */
    private void startSimulateUserActions() {
        // Only a BaseApplicationContext exposes an executor, so with other contexts nothing is
        // started and activeRunnable stays null.
        if (context instanceof BaseApplicationContext) {
            activeRunnable = new ActiveRunnable(log);
            ((BaseApplicationContext)context).getContextExecutor().submit(activeRunnable);
        }
    }
    
    private void stopSimulateUserActions() {
        if ( activeRunnable != null ) {
            activeRunnable.quit();
        }
    }
    
    /**
     * Shared by every error path; all dialogs here have a single Ok case and the listener decides
     * what happens on close.
     */
    private void showDialog(DialogType dialogType, String messageId, DialogListener listener){
    	DialogScreen dialog = ComponentFactory.getInstance().createDialog(dialogType, B.get(messageId, environment.getLocale()), 20, DC.cases(8), UserCase.Ok);
    	dialog.addListener(listener);
    	context.showDialog(dialog);
    }
    
    /**
     * Shows an info screen with the given decor and message. Any action on it asks the terminal to
     * break the current operation, and the Prev and Exit buttons share one ButtonInit enabled only
     * when a break module exists.
     */
    private void onShow(String decor, String messageId) {
        try {
            CommonScreen cs = CommonScreenStore.getScreen("card/info", decor);
            cs.setListener(new ScreenAdapter() {
                @Override
                public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
                    log.info("User cancel operation");
                    // Without a break module the action is only logged and the operation keeps
                    // running.
                    if ( pos.getBreakOperationModule() == null ) {
                        log.warn("POS terminal not supported break operation, nothing to do");
                    } else {
                        log.info("Do break operation");
                        pos.getBreakOperationModule().breakOperation();
                    }
                }
            });
            InfoScreenDescription isd = new InfoScreenDescription("card/info");
            Map<String, ButtonInit> map = new HashMap<String, ButtonInit>();
            ButtonInit bi = new ButtonInit(null);
            bi.setEnable(pos.getBreakOperationModule() != null);
            map.put("Prev", bi);
            map.put("Exit", bi);
            isd.setButtons(map);
            isd.setInfo(B.get(messageId, environment.getLocale()));
            cs.init(isd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException e) {
            log.error("Error on create screen", e);
            // When the screen fails to build, the operation is broken off and an error dialog
            // exits the flow; with no break module only a warning is logged.
            if (pos.getBreakOperationModule() == null) {
                log.warn("POS terminal not supported break operation, nothing to do");
            } else {
                pos.getBreakOperationModule().breakOperation();
                showDialog(DialogType.Error, "Provider.card.error2", new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase actionId) {
                        cancel(null);
                    }
                });
            }
        }
    }
	
	/**
	 * Chooses how to charge. A service divide sum splits a plain operation sum into pack parts,
	 * but only when the pack has no sums yet and no provider fee.
	 */
	private void processPay(final Sum opr) {
        Pack pack = Session.getInstance().getPack();
        List<Sum> packSums = PackUtility.getPackSums(pack);
        Sum divSum = pack.getService().getDivideSum();
        if ( FinUtils.isNotEmpty(divSum) && packSums == null && pack.getProviderFee() == null ) {
            PackUtility.distributePack(divSum, opr);
            packSums = PackUtility.getPackDivSums(pack);
        }
        // With parts but no divided commission, the parts are totalled and charged as one sum, so
        // commission is computed once on the total.
        if ( packSums != null && !pack.getService().isGroupPaymentDividedCommission() ) {
            toPay(FinUtils.calcTotal(packSums));
        } else if ( packSums != null ) {
            // With divided commission, commission is computed over the list of parts and the list
            // is kept in groupSums for the split in onSuccess.
            Sum in = CommissionCalculator.calculate(packSums,
                    pack.getCommission(),
                    pack.getService().getCommission(),
                    pack.getService().getMinComm(),
                    environment.getDateOfStartPayment(),
                    "BANKCARD", 
                    environment.getMenuItem().isIgnoreMinMaxCommission(),
                    pack.getProviderFee());
            groupSums = packSums;
            toPay(FinUtils.calcTotal(packSums), in, true);
        } else {
            toPay(opr);
        }
    }
	
	/**
	 * Carries the charged total, the purchase sum and the group flag from toPay to the terminal's
	 * result callbacks.
	 */
	private class ResultListener implements PosResultListener {
        private final Sum in;
        private final Sum opr;
        private final boolean groupComm;

        ResultListener(final Sum in, final Sum opr, boolean groupComm) {
            this.in = in;
            this.opr = opr;
            this.groupComm = groupComm;
        }
        
        @Override
        public void onSuccess(final CardPaymentResult cardPaymentResult) {
            Pack pack = Session.getInstance().getPack();
            log.info("Card operation successfully completed: " + cardPaymentResult);
            // Регистрация внесения наличных в ККМ
            if (TermEnv.getFiscalController() != null) {
                // The total's basic sum is multiplied by 100 before being passed to
                // registerCashIn, and this runs only when a fiscal controller is present.
                TermEnv.getFiscalController().registerCashIn(in.getBasicSum() * 100);
            }

            UserAction.getInstance().update();
            // Reuses the pack's keeper when it has one so earlier entries stay; the charged total
            // is added as payback and the keeper is written back to the pack afterwards.
            Keeper keeper = new Keeper();
            if (pack.getKeeper() != null) {
                keeper = pack.getKeeper();
            }
            keeper.addPayback(in);

            Sum zero = new Sum();
            // Sum result for a card payment: zero in the first and sixth positions, the total in
            // second, the purchase sum twice, and total minus purchase as commission. For a total
            // of 105 and purchase of 100 the commission is 5.
            pack.setSumResult(new SumResult(zero, in, opr, opr, in.sub(opr), zero, pack.getProviderFee()));
            pack.setPaymentTool(2);
            // Packs with more than one payment are split across payments; a single payment just
            // gets the purchase sum as its output sum.
            if ( pack.getPayments().size() > 1 ) {
                log.info("Processing multi operation pack (card)");
                if ( groupComm ) {
                    Service service = pack.getService();
                    // This uses the same list processPay charged. A different list would not
                    // match the amount that was charged.
                    List<Sum> sums = groupSums;
                    List<SumResult> calculateList = CommissionCalculator.calculatePackForList(
                            in, 
                            keeper, 
                            pack.getCommission(),
                            service.getCommission(),
                            service.getMinComm(),
                            sums,
                            in, 
                            in, 
                            null, 
                            environment.getDateOfStartPayment(), 
                            "BANKCARD", 
                            environment.getMenuItem().isIgnoreMinMaxCommission());
                    
                    PackUtility.distributeSums(pack, calculateList);
                    
                } else {
                    // Without divided commission the whole sum result is spread over the payments
                    // by PackUtility.
                    PackUtility.distributeSum(pack, pack.getSumResult());
                }
                // Every payment in the pack gets the same card data.
                for ( Payment p : pack.getPayments() ) {
                    fillCardInfo(p.getData(), cardPaymentResult);
                }
            } else {
                log.info("Processing single operation pack (card)");
                Payment p = pack.getPayments().get(0);
                p.setSumOut(opr);
                fillCardInfo(p.getData(), cardPaymentResult);
            }
            pack.setKeeper(keeper);
            // Built from the card result: PAN, the point id, reference number and auth code, with
            // fixed filler values in the other positions.
            CashlessData cashlessData = new CashlessData(
                    cardPaymentResult.getPan(), 
                    "-", 
                    Integer.toString(environment.getPoint().getId()), 
                    "", 
                    "", 
                    "", 
                    cardPaymentResult.getRefNum(), 
                    cardPaymentResult.getAuthCode());
            pack.setCashlessData(cashlessData);
            context.showWait(null);
            // Simulated activity stops before processing starts, since the card step is over.
            stopSimulateUserActions();
            
            environment.getProcessingModule().process(environment);
        }

        @Override
        public void onError(final ErrorCause cause) {
            log.info("Error occurred while process payment job, cause: " + cause);
            // The dialog text key comes from the cause: a cause printing as DECLINED gives
            // "Provider.card.error.declined".
            String messageId = "Provider.card.error." + cause.toString().toLowerCase();
            context.showWait(null);
            showDialog(DialogType.Error, messageId, new DialogListener() {
                @Override
                public void dialogClosed(UserCase actionId) {
                    cancel(null);
                }
            });
        }
        
        /**
         * Auth code and RRN are written only when the terminal returned them; the other keys are
         * always written, and "curr" is stored as the plain currency string rather than an
         * InputElement.
         */
        private void fillCardInfo(Map<String, Object> data, CardPaymentResult result) {
            if ( result.getAuthCode() != null ) {
                data.put("auth", new InputElement("auth", "Authorisation code", result.getAuthCode()));
            }
            if ( result.getRefNum() != null ) {
                data.put("rrn", new InputElement("rrn", "RRN", result.getRefNum()));
            }
            data.put("curr", CashFactory.getDefaultInstance().getCurrency());
            data.put("merchant", new InputElement("merchant", "Merchant", result.getMerchant()));
            data.put("terminal", new InputElement("terminal", "Terminal", result.getTerminal()));
            data.put("is-cashless", new InputElement("is-cashless", "Is cashless", "true"));
            data.put("account-client", new InputElement("account-client", "Account client", result.getPan()));
        }
        
    }
	
	/**
	 * Maps terminal events to screens: 1 shows the insert-card screen, 2 the PIN screen, 3 the
	 * shared wait screen; other codes are only logged.
	 */
	private class EventListener implements PosEventListener {
        @Override
        public void onEvent(final int event) {
            // Each event first records user activity through UserAction.
            UserAction.getInstance().update();
            switch (event) {
            case 1:
                log.info("Event: WAIT_CARD");
                context.showWait(null);
                onShow(ST_CARD_REQUIRED_DECOR, "Screen.pos.card.enter");
                break;
            case 2:
                log.info("Event: ENTER_PIN");
                context.showWait(null);
                onShow(ST_PIN_REQUIRED_DECOR, "Screen.pos.pin.enter");
                break;
            case 3:
                log.info("Event: PROCESS_ONLINE");
                context.showWait(waitScreen);
                break;
            default :
                log.info("Unknown event: " + event);
            }    
        }
    }

}
