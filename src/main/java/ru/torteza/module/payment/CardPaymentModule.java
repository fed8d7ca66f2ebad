/*
 * Runs a bank-card payment for the current session pack: it gets or opens a card-module session,
 * gets the operation sum, reads the card, works out the income with commission and sends a
 * purchase through the CardModule. Control moves through screens. If the pack has no operation
 * sum, a sum input screen comes first. A sum-confirm screen with a commission breakdown is shown
 * when that property is on. Then either the cash already held covers the income and processing
 * starts at once, or a confirm or wait screen leads to the card check and the purchase. A
 * successful result fills the pack's keeper, Z-report snapshot, payment data, sum result and
 * cashless data before the processing module runs. Errors end in dialogs that either exit with
 * revert or offer a switch to cash, and the intent stored on the GUI listener decides what runs
 * when the card session closes.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.ExtKeyboardAdapter;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardDataListener;
import ru.torteza.cards.v2.module.CardModuleResultListener;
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
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.ExitRevertDialogListener;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.operation.CashlessData;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

/**
 * The environment and context fields used throughout are inherited. The fields below carry state
 * from one screen or callback to the next within a single payment run.
 */
public class CardPaymentModule extends BasePaymentModule {

    /**
     * SUM_KEY serves as the numeric field id, the key in the sum-screen data map and the id and
     * key of the prefilled recommended-sum element.
     */
    private static final String SUM_KEY = "sum";
    private static final Logger log = Logger.getLogger("pay");
    /**
     * Created once per module instance; its text is set in _startPayment and it is shown just
     * before the card is read.
     */
    private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    /**
     * Left null when getting a session throws or when a reverse is pending; _startPayment treats
     * null as a reason to cancel.
     */
    private CardModule cm;
    /**
     * Amount charged to the card, commission included. It is recomputed in purchace once the card
     * type is known.
     */
    private Sum sumIncome;
    /**
     * Operation sum without commission; income minus this value is the commission passed to the
     * FinanceOperation and stored in the SumResult.
     */
    private Sum sumOutcome;
    /**
     * Values for the sum input screen: prefilled with the recommended sum, then replaced by the
     * submitted map on Next so that returning to the screen shows the entered value.
     */
    private Map<String, Object> data;
    private LocalGuiListener guiListener;
    /**
     * True from the start of a purchase until its result or error callback; cancelSession reads it
     * to decide whether an in-flight operation must be cancelled, and volatile makes the write
     * visible to whichever thread reads it.
     */
    private volatile boolean invokeOperation;
    private CommonSumScreen sumScreen;
    /**
     * Set when an already open card session is reused; showConfirmScreen then skips the confirm
     * screen and starts the card read directly.
     */
    private boolean skipConfirm;
    /**
     * Kept after purchace so the wrong-PIN retry resends the same operation without recomputing
     * it.
     */
    private FinanceOperation fo;

    public CardPaymentModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startPayment(Environment env, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
        // The current pack is registered as the correct pack before any card-session work, so even
        // the early-exit paths leave it set.
        Pack pack = Session.getInstance().getPack();
        Session.getInstance().setCorrectPack(pack);
        environment = env;
        this.sumScreen = sumScreen;
        // A fresh listener per start; its stored intent decides what runs when the card session
        // closes, defaulting to exit.
        guiListener = new LocalGuiListener(context, env, log);
        skipConfirm = false;
        try {
            CardModuleStore cmStore = CardModuleStore.getInstance();
            // The reference point is set on the store before the current session is looked up or
            // opened.
            cmStore.setReference(environment.getPoint());
            cm = cmStore.getCurrentSession();
            // An existing session only gets this module's listener swapped in, and its
            // confirmation is skipped. Otherwise a new session is opened with the listener already
            // attached.
            if (cm != null) {
                cmStore.setUserEventInterfaceListener(guiListener);
                skipConfirm = true;
            } else {
                cm = cmStore.openSession(guiListener);
            }
            // A pending reverse blocks the payment: the session is dropped, the problem is
            // reported, an exit intent is set and the session is closed with reverse save off.
            if(cmStore.isNeedReverse()){
                cm=null;
                ProblemNotifier.notifyProblem(pack.getService().getId()+"->Need revers");
                guiListener.setIntent(new ExitIntent(context));
                cancelSession(false);
                return;
            }
        } catch (Exception e) {
            // Any failure while getting the session leaves the field null, so the check below
            // reports it and cancels instead of throwing.
            log.error(e, e);
            cm = null;
        }
        waitScreen.setText("Ожидайте, идет выполнение операции");
        Sum opr = pack.getOperationSum();
        log.info("Sum purchase: " + opr);
        // A missing session or a negative basic sum ends the payment with an exit intent. A null
        // sum is allowed here and is handled by the next branch.
        if (cm == null || (opr != null && opr.getBasicSum() < 0)) {
            ProblemNotifier.notifyProblem(pack.getService().getId()+"->TransactionSumError: "+opr);
            guiListener.setIntent(new ExitIntent(context));
            cancel(null);
        } else if (opr == null || opr.isEmpty()) {
            log.info("Purchase sum is not set, open numeric screen");
            data = new HashMap<String, Object>();
            Sum recommendedSum = Session.getInstance().getPack().getRecommendedSum();
            log.info("Recommended sum: " + recommendedSum);
            if (recommendedSum != null) {
                data.put(SUM_KEY, new InputElement(SUM_KEY, SUM_KEY, "" + recommendedSum.getBasicSum() / 100));
            }

            showSumScreen();
        } else {
            showSumConfirmScreen(opr);
        }
    }

    @Override
    public void cancel(Intent intent) {
        // When the card module was not opened from the input module, cancelling closes the session
        // with reverse save on and the intent argument is not used, so callers set it on the GUI
        // listener first. Otherwise the given intent, or exit when it is null, is processed here
        // at once.
        if(!CardModuleStore.getInstance().isOpenFromInputModule())
            cancelSession(true);
        else{
            if(intent==null){
                intent = new ExitIntent(context);
            }
            intent.process();
        }

    }

    /**
     * Does nothing without a current session. It cancels an in-flight operation before closing,
     * and swallows every exception so that cancel never throws.
     */
    private void cancelSession(boolean reversSave) {
        try {
            CardModuleStore cmStore = CardModuleStore.getInstance();
            if (cmStore.getCurrentSession() != null) {
                try{
                    if (invokeOperation) {
                        // IllegalStateException from cancelOperation is expected when the
                        // operation is not open and must not stop the close below.
                        cm.cancelOperation();
                    }
                }catch(IllegalStateException e){
                    //NOP Not opened
                }
                cmStore.closeSessionSafe(reversSave);
            }
        } catch (Exception e) {
        }
    }

    private void showSumScreen() {
        try {
            // The external keyboard's focus goes to the screen's own keyboard listener so hardware
            // keys reach this screen.
            CommonScreen cs = CommonScreenStore.getScreen("digital");
            ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(cs.getKeyboardListener()));
            cs.setListener(new LocalSumScreenListener());
            Pack pack = Session.getInstance().getPack();
            cs.init(createSumScreenDescription(environment.getLocale(), pack.getService()), InitModuleHelper.buildScreenInit(environment, data));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException ex) {
            // A screen that fails to initialise cancels the whole payment rather than leaving an
            // empty display.
            cancel(null);
            log.info(ex, ex);
        }

    }

    private void showSumConfirmScreen(Sum opr) {
        // The sum-confirm screen is optional and off by default; without it the flow goes straight
        // to showConfirmScreen.
        if (AppDefaults.getInstance().getBooleanProperty("Module.payment.card.show-sum-confirm", false)) {
            try {
                CommonScreen cs = CommonScreenStore.getScreen("cards-sum-confirm");
                ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(cs.getKeyboardListener()));
                Pack pack = Session.getInstance().getPack();
                // A copy of the first payment's data, so the display-only "#" keys added below
                // never reach the payment itself.
                HashMap<String, Object> d = new HashMap<String, Object>(pack.getPayments().get(0).getData());
                // The card type is not known yet, so the income is computed for the BANKCARD
                // source; purchace recomputes it with the real source after the card is read.
                sumIncome = CommissionCalculator.
                        calculate(opr, pack.getCommission(), pack.getService().getCommission(),
                        environment.getDateOfStartPayment(),
                        "BANKCARD",
                        environment.getMenuItem().isIgnoreMinMaxCommission(), Session.getInstance().
                        getPack().getProviderFee());

                Sum comm = sumIncome.sub(opr);
                Sum sumIncome1 = sumIncome;
                // The commission is only shown when BANKCARD and BANKCARD_OTHER steps agree in
                // both the pack and the service commission, because otherwise the charge depends
                // on the card. For example, opr 100 and income 103 give comm 3. If the steps
                // differ, #income shows 100 and #comm is null, while the field keeps 103.
                if (!equalsCommStep(pack.getCommission()) || !equalsCommStep(pack.getService().getCommission())) {
                    log.info(">>> steps is not equals");
                    comm = null;
                    sumIncome1 = new Sum(opr);
                }
                log.info(">>> sumIncome1=" + sumIncome1);
                log.info(">>> opr=" + opr);
                log.info(">>> comm=" + comm);
                d.put("#income", sumIncome1);
                d.put("#outcome", opr);
                d.put("#comm", comm);


                cs.setListener(new LocalSumConfirmScreenListener(opr));
                cs.init(createSumConfirmScreenDescription(environment.getLocale(), pack.getService()), InitModuleHelper.buildScreenInit(environment, d));
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                cancel(null);
                log.info(ex, ex);
            }
        } else {
            showConfirmScreen(opr);
        }
    }

    /**
     * Reads a property of the current pack's service; the merchant-id fallback in purchace relies
     * on a missing key coming back as null.
     */
    private String getProperty(String key) {
        return Session.getInstance().getPack().getService().getProperties().get(key);
    }

    /**
     * Reads the card before anything is charged; a read error or a card not allowed by the
     * service's payment sources ends in toError.
     */
    private void beginBankOperation(final Sum sum) {
        //Start card operation
        cm.getCardData(new CardModuleCardDataListener() {

            public void onError(CardModuleError cme, String message) {
                toError();
            }

            public void onCardData(CardData cd) {
                Service service = Session.getInstance().getPack().getService();
                List<String> paymentSources = service.getPaymentSources();
                log.info("Payment sources: " + service.getPaymentSources());
                log.info("Is IIN card: " + cd.isIinCard());
                // Because && binds tighter than ||, a non-IIN card needs BANKCARD_OTHER and an IIN
                // card needs BANKCARD, and a null source list allows both. For example, sources
                // [BANKCARD] with a non-IIN card fall to the error branch.
                if (!cd.isIinCard() && (paymentSources == null || paymentSources.contains("BANKCARD_OTHER"))
                        || cd.isIinCard() && (paymentSources == null || paymentSources.contains("BANKCARD"))) {
                    purchace(sum, cd);
                } else {//If card doesnt match paymentSources show error
                    toError();
                }
            }
        });

    }

    private void purchace(Sum sum, CardData cd) {
        log.info("Start card operation, sum outcome=" + sum);
        // Recorded here because the result listener later reads both sums to fill the payment and
        // SumResult.
        sumOutcome = sum;
        // Income is recomputed with the source matching the card (BANKCARD for IIN cards,
        // BANKCARD_OTHER otherwise), so it can differ from the value shown on the sum-confirm
        // screen.
        sumIncome = CommissionCalculator.
                calculate(sum, Session.getInstance().getPack().getCommission(), Session.getInstance().
                getPack().getService().getCommission(), environment.getDateOfStartPayment(),
                cd.isIinCard() ? "BANKCARD" : "BANKCARD_OTHER",
                environment.getMenuItem().isIgnoreMinMaxCommission(), Session.getInstance().
                getPack().getProviderFee());
        log.info("Sum income: " + sumIncome);
        //set purchase settings
        fo = new FinanceOperation(StoreHelper.convertDep(PackUtility.getData(Session.getInstance().getPack())),
                sumIncome.getBasicSum(), sumIncome.sub(sumOutcome).getBasicSum(), null,
                getProperty("mcc"),
                getProperty("merchant-id") == null ? getProperty("vendor") : getProperty("merchant-id"));

        // Set before the request so that a cancel arriving during the purchase calls
        // cancelOperation.
        invokeOperation = true;
        // With card.payment.fake on, no purchase is sent: the card is read again, a user cancel
        // shows the cancel dialog with exit-revert, and every other outcome, card data included,
        // goes to toError.
        if (AppDefaults.getInstance().getBooleanProperty("card.payment.fake", false)) {
            cm.getCardData(new CardModuleCardDataListener() {

                public void onError(CardModuleError cme, String string) {
                    if (cme == CardModuleError.ERROR_USER_CANCEL) {
                        log.info("Operation canceled by user, show dialog");
                        context.showWait(null);
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.card.error1", environment.getLocale()), 20, DC.cases(8), UserCase.Ok);
                        dialog.addListener(new ExitRevertDialogListener(context));
                        context.showDialog(dialog);
                    } else {
                        toError();
                    }
                }

                public void onCardData(CardData cd) {
                    toError();
                }
            });
        } else {
            cm.purchase(fo, new LocalPurchaseListener());
        }
        log.info("Done");

    }

    /**
     * Receives the purchase outcome. Success records money and card details in the pack and starts
     * processing; an error shows a dialog chosen by the error kind.
     */
    private class LocalPurchaseListener implements CardModuleResultListener<OperationPurchaseResult> {

        @Override
        public void onResult(OperationPurchaseResult t, CardInfo ci) {
            // Cleared first, so a later cancel no longer tries to cancel a finished operation.
            invokeOperation = false;
            UserAction.getInstance().update();
            log.info(">>>onSuccess");
            context.showWait(null);
            // The pack's keeper is reused when present so the card payback adds to any cash
            // already held; otherwise a new empty keeper is used.
            Keeper keeper = new Keeper();

            Pack pack = Session.getInstance().getPack();
            if (pack.getKeeper() != null) {
                keeper = pack.getKeeper();
            }

            keeper.addPayback(sumIncome);
            //Z snapshot
            ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashlessSum(sumIncome);
            Payment p = pack.getPayments().get(0);
            p.setSumOut(sumOutcome);
            fillCardInfo(p.getData(), t, ci, environment.getLocale());
            // The SumResult takes the keeper's cash and cashless sums, the outcome twice, the
            // commission (income minus outcome) and the keeper's total minus income as the
            // last-but-one value.
            pack.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOutcome, sumOutcome, sumIncome.sub(sumOutcome), keeper.getSum().sub(sumIncome), pack.getProviderFee()));

            pack.setKeeper(keeper);
            // Payment tool code 2 marks an IIN card and 3 any other card.
            pack.setPaymentTool(ci.isIinCard() ? 2 : 3);
            // Cashless data gets the PAN, the holder name or "-" when absent, the point id as
            // text, three empty fields, the RRN and the auth code.
            pack.setCashlessData(new CashlessData(ci.getPan(), ci.getCardholderName() == null ? "-" : ci.getCardholderName(), environment.getPoint().getId() + "", "", "", "", t.getRrn(), t.getAuthIdentResponse()));
            // In card-revert mode, processing is submitted to the task executor at once and the
            // session is left open. Otherwise a processing intent is handed to the GUI listener,
            // whose _onClosed processes it, and the session is closed with reverse save on.
            if(ModuleHelper.isCardRevert()){
                context.getTaskExecutor().submit(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        environment.getProcessingModule().process(environment);
                        return null;
                    }
                });
            }else{
                Intent i = new Intent() {
                    @Override
                    public void process() {
                        environment.getProcessingModule().process(environment);
                    }

                    @Override
                    public int getType() {
                        return 1;
                    }
                };
                guiListener.setIntent(i);
                CardModuleStore.getInstance().closeSessionSafe(true);
            }
        }

        @Override
        public void onCardData(CardData cd) {
        }

        @Override
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            // Cleared so a later cancel does not try to cancel the failed operation.
            invokeOperation = false;
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);

            // Card details that are known are still stored, with empty RRN and auth fields, so the
            // pack records which card failed.
            if (cardInfo != null) {
                Pack pack = Session.getInstance().getPack();
                Payment p = pack.getPayments().get(0);
                p.setSumOut(sumOutcome);
                fillCardInfo(p.getData(), cardInfo, environment.getLocale());
                pack.setCashlessData(new CashlessData(cardInfo.getPan(), cardInfo.getCardholderName() == null ? "-" : cardInfo.getCardholderName(), environment.getPoint().getId() + "", "", "", "", "", ""));
            }

            UserAction.getInstance().update();
            // Each failure is reported to the server as a warning event carrying the error
            // message.
            context.getServerConnector().sendEvent(new Event(EventType.Warning, "CardPaymentError(initiator="+message+")"));
            DialogScreen dialog;
            // A wrong PIN is retried. Closing the dialog resends the same FinanceOperation with a
            // new listener and sets the in-flight flag again. The early return keeps the dialog
            // from being shown a second time at the end of the method.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                context.showWait(null);
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.card.pin-wrong", environment.getLocale()), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        invokeOperation = true;
                        cm.purchase(fo, new LocalPurchaseListener());
                        log.info("Done");
                    }
                });
                context.showDialog(dialog);
                return;
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.card.error1", environment.getLocale()), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitRevertDialogListener(context));
                context.showDialog(dialog);
            } else {//another error
                context.showWait(null);
                boolean cashinError = (StateFacade.getState().getWarningMask() & 0x20) > 0;

                Service service = Session.getInstance().getPack().getService();
                if ((service.getPaymentSchemaFlags() & 1) > 0 && !cashinError) {
                    if (message != null && !message.isEmpty()) {
                        dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, MessageFormat.format(B.get("Provider.card.error3.tocash", environment.getLocale()), B.get(message, environment.getLocale(), message)), 20, DC.cases(24), UserCase.Cancel);
                        dialog.addListener(new ToCashDialogListener(context));
                    } else {
                        dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Provider.card.error2.tocash", environment.getLocale()), 20, DC.cases(24), UserCase.Cancel);
                        dialog.addListener(new ToCashDialogListener(context));
                    }
                } else {
                    if (message != null && !message.isEmpty()) {
                        dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(B.get("Provider.card.error3", environment.getLocale()), B.get(message, environment.getLocale(), message)), 20, DC.cases(8), UserCase.Ok);
                        dialog.addListener(new ExitRevertDialogListener(context));
                    } else {
                        dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.card.error2", environment.getLocale()), 20, DC.cases(8), UserCase.Ok);
                        dialog.addListener(new ExitRevertDialogListener(context));
                    }
                }
            }
            context.showDialog(dialog);
        }
    }

    /**
     * Shown when card reading fails or the card type is not allowed. It uses the same
     * cash-fallback test as the purchase error path, but the dialog has no message text.
     */
    private void toError() {

        context.showWait(null);
        DialogScreen dialog;
        Service service = Session.getInstance().getPack().getService();
        boolean cashinError = (StateFacade.getState().getWarningMask() & 0x20) > 0;
        if ((service.getPaymentSchemaFlags() & 1) > 0 && !cashinError) {
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Provider.card.error2.tocash", environment.getLocale()), 20, DC.cases(24), UserCase.Cancel);
            dialog.addListener(new ToCashDialogListener(context));
        } else {
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.card.error2", environment.getLocale()), 20, DC.cases(8), UserCase.Ok);
            dialog.addListener(new ExitRevertDialogListener(context));
        }
        context.showDialog(dialog);
    }

    /**
     * When the pack already holds money, the income for the BANKCARD source is compared with the
     * keeper total before any card is used.
     */
    private void showConfirmScreen(Sum opr) {
        Pack pack = Session.getInstance().getPack();
        if (pack.getKeeper() != null) {
            log.info("Current keeper: " + pack.getKeeper() + " sum-oper: " + opr + ".");
            sumIncome = CommissionCalculator.
                    calculate(opr, pack.getCommission(), pack.getService().getCommission(), environment.getDateOfStartPayment(),
                    "BANKCARD",
                    environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            log.info("Sum income: " + sumIncome);
            // For example, a keeper total of 150 against an income of 103 covers the payment. No
            // card transaction happens: the sums are recorded with 47 as the keeper-minus-income
            // value, a processing intent is set and the session closes with reverse save on.
            if (pack.getKeeper().getSum().compareTo(sumIncome) >= 0) {
                log.info("Sum income: " + sumIncome + ".No need card trans.");
                sumOutcome = opr;
                Keeper keeper = pack.getKeeper();
                Payment p = pack.getPayments().get(0);
                p.setSumOut(sumOutcome);
                pack.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), sumOutcome, sumOutcome, sumIncome.sub(sumOutcome), keeper.getSum().sub(sumIncome), pack.getProviderFee()));
                pack.setKeeper(keeper);
                Intent i = new Intent() {
                    @Override
                    public void process() {
                        environment.getProcessingModule().process(environment);
                    }

                    @Override
                    public int getType() {
                        return 1;
                    }
                };
                guiListener.setIntent(i);
                CardModuleStore.getInstance().closeSessionSafe(true);
                return;
            }

        }
        // A reused session skips the confirm screen and starts the card read behind the wait
        // screen.
        if (skipConfirm) {
            context.showWait(waitScreen);
            beginBankOperation(opr);
        } else {
            CardConfirmHelper.showConfirm(environment, context, new LocalConfirmScreenListener(opr), log);
        }
    }

    /**
     * Заполняет параметры карты в пачке
     * @param data данные пачки
     * @param ci информация о карте
     * @param locale текущая локаль
     */
    protected void fillCardInfo(Map<String, Object> data, CardInfo ci, Locale locale) {
        InputElement cashless = new InputElement("is-cashless", B.get("Module.card.cashless", locale, "Безналичная оплата "), "true");
        InputElement pan = new InputElement("account-client", B.get("Module.card.pan", locale, "PAN"), ci.getPan());
        InputElement hash = new InputElement("hash-pan", B.get("Module.card.hash", locale, "hash-pan"), BU.toHexString(ci.getPanHash().getSha1()));
        InputElement curr = new InputElement("curr", "", "810");
        // The card's terminal id is used unless it is empty, in which case the point id is used
        // instead.
        String terminalId = ci.getTerminal().isEmpty() ? String.valueOf(environment.getPoint().getId()):ci.getTerminal();
        InputElement terminal = new InputElement("terminal",
            B.get("Module.card.cardinfo.terminal", locale), terminalId);

        data.put("is-cashless", cashless);
        data.put("account-client", pan);
        data.put("hash-pan", hash);
        data.put("terminal", terminal);
        data.put("curr", curr);

    }

    /**
     * Success-path overload. The auth code and RRN are stored only when present. Currency,
     * merchant, STAN and terminal come from the operation result, and the PAN and hex PAN hash
     * come from the card info.
     */
    protected void fillCardInfo(Map<String, Object> data, OperationResult t, CardInfo ci, Locale locale) {
        log.info("OperationPurchaseResult: " + t);

        if (t.getAuthIdentResponse() != null) {
            InputElement auth = new InputElement("auth", B.get("Module.card.cardinfo.auth", locale), t.getAuthIdentResponse());
            data.put("auth", auth);
        }
        if (t.getRrn() != null) {
            InputElement rrn = new InputElement("rrn", B.get("Module.card.cardinfo.rrn", locale), t.getRrn());
            data.put("rrn", rrn);
        }

        Currency currency = t.getCurrency();
        // With a currency, the value is looked up by its digit code with that code as fallback;
        // without one, the same "810" element as the other overload is used.
        InputElement curr = currency != null ? new InputElement("curr", B.get("Module.card.account.currency", locale),
                B.get("Module.card.currency.code." + t.getCurrency().getDigitCode(), locale, t.getCurrency() == null ? "" : t.getCurrency().getDigitCode())) : new InputElement("curr", "", "810");
        InputElement merchant = new InputElement("merchant", B.get("Module.card.cardinfo.merchant", locale), t.getMerchant());
        InputElement stan = new InputElement("stan", B.get("Module.card.cardinfo.stan", locale), t.getStan());
        InputElement terminal = new InputElement("terminal",
                B.get("Module.card.cardinfo.terminal", locale), t.getTerminal());
        InputElement cashless = new InputElement("is-cashless", B.get("Module.card.cashless", locale, "Безналичная оплата "), "true");
        InputElement pan = new InputElement("account-client", B.get("Module.card.pan", locale, "PAN"), ci.getPan());

        InputElement hash = new InputElement("hash-pan", B.get("Module.card.hash", locale, "hash-pan"), BU.toHexString(ci.getPanHash().getSha1()));

        data.put("curr", curr);
        data.put("merchant", merchant);
        data.put("stan", stan);
        data.put("terminal", terminal);
        data.put("is-cashless", cashless);
        data.put("account-client", pan);
        data.put("hash-pan", hash);

        // The result must carry a non-null additional-data map; only the two keys below are
        // copied, and only when present.
        Map<String, String> additionalData = t.getAdditionalData();
        
        String tptpAccountFromVal = additionalData.get("tptp_account_from");
        if (tptpAccountFromVal != null) {
            // Unlike the other elements, this one is built with an empty title and an extra
            // argument of 3.
            InputElement tptAccauntFrom = new InputElement("tptp_account_from", "",tptpAccountFromVal, 3);
            data.put("tptp_account_from", tptAccauntFrom);
        }
        String authCursVal = additionalData.get("auth_curs");            
        if (authCursVal != null) {
            InputElement authCurs = new InputElement("auth_curs", "", authCursVal);
            data.put("auth_curs", authCurs);
        }
    }

    /**
     * Builds the sum input screen: a single numeric field with up to 5 integer and 2 decimal
     * digits, a digital keyboard using '.', and a range validator.
     */
    private ScreenDescription createSumScreenDescription(Locale locale, Service s) {
        ScreenDescription sd = new ScreenDescription("digital");
        sd.setTitle(B.get("Module.payment.card.set-sum.title", locale));
        sd.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.sum-set.screen.decor", "commission"));
        sd.setButtons(null);
        NumericField nf = new NumericField();
        nf.setId(SUM_KEY);
        nf.setUnitCount(5);
        nf.setDecimalCount(2);
        nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
        nf.setFlags(2);

        // The range defaults to 1..1 and is replaced by the service min and max. Any limit with
        // payment schema 2 then overrides both, and the last such limit wins. For example, service
        // 10..15000 with a schema-2 limit of 50..5000 gives the range 50..5000, which also appears
        // in the help text.
        double min = 1D;
        double max = 1D;
        if(s!=null){
            if (s.getMaxSum() != null) {
                max = s.getMaxSum().getSum();
            }
            if (s.getMinSum() != null) {
                min = s.getMinSum().getSum();
            }
            if (s.getLimits() != null) {
                for (ServiceLimit ls : s.getLimits()) {
                    if(ls.getPaymentSchema()==2){
                        max=ls.getMaxSum().getSum();
                        min=ls.getMinSum().getSum();
                    }
                }
            }
        }
        nf.setValidator(new NumericRangeValidator(Arrays.asList(new Range((float) min, (float) max))));
        nf.setTitle(B.get("Module.payment.card.set-sum.message", locale));
        nf.setHelp(MessageFormat.format(B.get("Module.payment.card.set-sum.help", locale), min, max));

        sd.setSequence(new FieldSequence(Arrays.asList(nf)));
        return sd;
    }

    /**
     * Holds no fields; the sum-confirm screen shows the "#income", "#outcome" and "#comm" values
     * passed in its init data.
     */
    private ScreenDescription createSumConfirmScreenDescription(Locale locale, Service s) {
        ScreenDescription sd = new ScreenDescription("cards-sum-confirm");
        sd.setTitle(B.get("Module.payment.card.confirm-sum.title", locale));
        sd.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.confirm-sum.screen.decor", "commission"));
        sd.setButtons(null);
        return sd;
    }

    private class LocalSumScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action on sum input screen: " + action);
            // Exit sets the exit intent on the GUI listener so it runs when the session closes,
            // then cancels.
            if (ActionType.isExit(action)) {
                ExitIntent exitIntent = new ExitIntent(context);
                guiListener.setIntent(exitIntent);
                cancel(exitIntent);
            } else if (ActionType.isNext(action)) {
                // The submitted map replaces the prefill so a later return to this screen shows
                // what was typed. The value is parsed as a double that the range validator has
                // already checked.
                CardPaymentModule.this.data = data;
                showSumConfirmScreen(new Sum(Double.parseDouble(((InputElement) data.get(SUM_KEY)).getValue())));
            } else if (ActionType.isPrev(action)) {
                BackIntent backIntent = new BackIntent(environment.getInputModule());
                // The back intent goes on the GUI listener only when cancel will close the
                // session; otherwise cancel processes it directly.
                if(!CardModuleStore.getInstance().isOpenFromInputModule()){
                    guiListener.setIntent(backIntent);
                }
                cancel(backIntent);
            }
        }
    }

    private class LocalSumConfirmScreenListener extends ScreenAdapter {

        private final Sum sum;

        public LocalSumConfirmScreenListener(Sum sum) {
            this.sum = sum;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action on sum input screen: " + action);
            if (ActionType.isExit(action)) {
                // Exit cancels without setting an intent on the GUI listener here, so the
                // listener's stored intent, or its exit default, applies when the session closes.
                cancel(null);
            } else if (ActionType.isNext(action)) {
                showConfirmScreen(sum);
            } else if (ActionType.isPrev(action)) {
                // Back returns to the input module when the sum came from the pack. When the user
                // typed it, back reopens the sum input screen.
                Sum os = Session.getInstance().getPack().getOperationSum();
                if (os != null && !os.isEmpty()) {
                    BackIntent backIntent = new BackIntent(environment.getInputModule());
                    guiListener.setIntent(backIntent);
                    cancel(backIntent);
                } else {
                    showSumScreen();
                }
            }
        }
    }

    private class LocalConfirmScreenListener extends ScreenAdapter {

        private final Sum opr;

        public LocalConfirmScreenListener(Sum opr) {
            this.opr = opr;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action on confirm input screen: " + action);
            if (ActionType.isExit(action)) {
                guiListener.setIntent(new ExitIntent(context));
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // Next starts the card read behind the wait screen; the purchase follows from the
                // card-data callback.
                context.showWait(waitScreen);
                //Start card operation
                beginBankOperation(opr);
            } else if (ActionType.isPrev(action)) {
                Sum os = Session.getInstance().getPack().getOperationSum();
                if (os != null && !os.isEmpty()) {
                    BackIntent backIntent = new BackIntent(environment.getInputModule());
                    guiListener.setIntent(backIntent);
                    cancel(backIntent);
                } else {
                    // With no preset sum, back returns to the sum-confirm screen when it is
                    // enabled, otherwise to the sum input screen.
                    if (AppDefaults.getInstance().getBooleanProperty("Module.payment.card.show-sum-confirm", false)) {
                        showSumConfirmScreen(opr);
                    } else {
                        showSumScreen();
                    }
                }
            }
        }
    }

    /**
     * Holds the single intent to run when the card session closes. _onClosed processes it, or an
     * exit intent when none is set, then clears it so a later close defaults to exit.
     */
    private class LocalGuiListener extends UniversalGuiListener {

        private Intent intent;

        public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        @Override
        public synchronized void _onClosed() {
            Intent i = intent;
            if (i == null) {
                i = new ExitIntent(context);
            }
            i.process();
            intent = null;
        }
    }

    public class ToCashDialogListener implements DialogListener {

        private final ApplicationContext context;

        public ToCashDialogListener(ApplicationContext context) {
            this.context = context;
        }

        /**
         * Only Ok switches to cash by setting the intent. Either way the session is closed with
         * reverse save off and a reverse is requested.
         */
        public void dialogClosed(UserCase userCase) {
            if (userCase == UserCase.Ok) {
                guiListener.setIntent(new ToCashIntent());
            }
            CardModuleStore.getInstance().closeSessionSafe(false);
            CardModuleStore.getInstance().reverse();
        }
    }

    public class ToCashIntent implements Intent {

        @Override
        public void process() {
            // Restarts the payment as a cash payment, reusing the sum screen passed to
            // _startPayment.
            environment.getPaymentModule().startPaymentByCash(environment, sumScreen);
        }

        @Override
        public int getType() {
            return 1;
        }
    }

    /**
     * Метод сверяет настройки комиссии для сервиса
     * @param commission - настройки комиссии для сервиса
     * @return true - условия совпадают, false - нет
     */

    private boolean equalsCommStep(Commission commission) {
        // A commission with null or no steps counts as equal. Otherwise BANKCARD and
        // BANKCARD_OTHER steps are compared, and steps from any other source are ignored.
        if (commission != null && commission.getSteps()!=null && commission.getSteps().size() > 0) {
            ArrayList<CommissionStep> bank = new ArrayList<CommissionStep>();
            ArrayList<CommissionStep> bankOther = new ArrayList<CommissionStep>();
            for (CommissionStep step : commission.getSteps()) {
                if ("BANKCARD".equals(step.getPaymentSource())) {
                    bank.add(step);
                } else if ("BANKCARD_OTHER".equals(step.getPaymentSource())) {
                    bankOther.add(step);
                }
            }
            // Different step counts per source already mean the commission depends on the card
            // type.
            if (bank.size() != bankOther.size()) {
                return false;
            }

            // Each BANKCARD step needs a BANKCARD_OTHER step with the same sum, and every matching
            // pair must have the same fixed value and percent. For example, 2% against 2.5% at the
            // same sum gives false.
            for (CommissionStep step : bank) {
                boolean findStep = false;
                for (CommissionStep stepOth : bankOther) {
                    if (step.getSum().equals(stepOth.getSum())) {
                        findStep = true;
                        if (!step.getFixedValue().equals(stepOth.getFixedValue())
                                || !(Double.compare(step.getPercentValue(), stepOth.getPercentValue()) == 0)) {
                            return false;
                        }
                    }
                }
                if (!findStep) {
                    return false;
                }
            }
        }
        return true;
    }  
    
}
