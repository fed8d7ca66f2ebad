/*
 * Runs a cash-in payment from the moment its sum screen opens until the collected money is handed
 * to startPayout. _startPayment reads the limits and the required sum from the session pack and
 * the service, shows the sum screen, and builds a PayDetector and a BaseKeeperListener. It then
 * enables the CashManager with a KeeperObserverProxy over that listener. Sum-screen actions arrive
 * in LocalScreenListener, and exits go through cancel and _cancel, which may ask a question and
 * then end in process. Whenever a popup (pin code, commission, diff sum) is open, the disabled
 * keeper is parked in cbcKeeper and must be given back to enableCashManager when the popup closes.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.BackIntent;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.Restorable;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.advanced.AdvancedInputModule;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

public class CashPaymentModule extends BasePaymentModule {
    private static final Logger log = LoggerId.PAY;

    /**
     * Built once per module instance and reused for every pin entry; init is called with the
     * current locale each time before it is shown.
     */
    private final BasePinCodeScreen pinScreen;
    private final ScreenListener listener;
    private final CompletePanel commissionPanel;
    private final CommonDynamicScreen diffScreen;
    protected CommonSumScreen sumScreen;
    /**
     * Proxy handed to CashManager.enable on every re-enable. It is rebuilt by each _startPayment,
     * so BaseKeeperListener and the external observer both see keeper changes.
     */
    private KeeperObserver keeperListener;
    /**
     * Last Runnable passed in by a screen action. It is run through ModuleHelper.invoke wherever
     * an action or popup ends without leaving the module, so the screen can take further actions.
     */
    private Runnable cancelListener;
    private BaseKeeperListener baseKeeperListener;
    private PayDetector payDetector;
    /**
     * Keeper taken from CashManager.disable while a popup or the diff screen is open. When it is
     * non-null the cash devices are off, and the keeper must be passed back to enableCashManager
     * and then cleared. cancelRequest and _cancel re-enable it first so that they see the real
     * keeper.
     */
    private Keeper cbcKeeper;
    private Service service;
    /**
     * When set, its max sum replaces max as the limit for cash back card activation in
     * PincodeActivator.
     */
    private ServiceLimit payToolServiceLimit;
    /**
     * Largest accepted input: the service's max input sum, or its max sum when that is null or
     * empty. It is passed to CashManager.enable and checked against the required sum.
     */
    private Sum max;
    /**
     * Maximum payment sum (pack value first, then service value), passed to PayDetector and
     * compared with min to spot a fixed-amount service.
     */
    private Sum maxPay;
    private Sum min;
    /**
     * Required sum rounded up to a multiple of 100 basic units; it is the value shown on the
     * diff-sum screen.
     */
    private Sum requireDiffSum;
    /**
     * Fraud rule for the current service, fetched in _startPayment and stored in the pack;
     * enableCashManager reads its limits.
     */
    private FraudControlRule fcr;

    /**
     * The shared popups and the diff screen are created once here, so every later payment in this
     * module reuses the same instances.
     */
    public CashPaymentModule(ApplicationContext context) {
        super(context);
        pinScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");
        listener = new LocalScreenListener();
        commissionPanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("commission");
        diffScreen = (CommonDynamicScreen) CommonScreenStore.getScreen("digital-diff");
    }

    @Override
    public int getInactivityTimeout() {
        // The service's auto-process delay replaces the default only if it lies between 20 and 120
        // inclusive and the cash already in the keeper is enough to pay. For example, 60 with
        // enough cash gives 60, while 10, or 60 with too little cash, falls back to the superclass
        // value.
        if (service != null && service.getAutoProcessDueToInactivity() != null &&
                service.getAutoProcessDueToInactivity() >= 20 &&
                service.getAutoProcessDueToInactivity() <= 120 &&
                payDetector.canPay(payDetector.calculate(CashManager.getDefaultInstance().current()))) {
            return service.getAutoProcessDueToInactivity();
        }
        return super.getInactivityTimeout();
    }

    @Override
    public void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
        Session.getInstance().setCorrectPack(Session.getInstance().getPack());
        this.environment = environment;
        this.sumScreen = sumScreen;
        context.setModule(this);
        // A keeper parked by an earlier payment must not be re-enabled by this one.
        cbcKeeper = null;
        log.info("Open payment module");
        Pack pack = Session.getInstance().getPack();
        PackUtility.printPack("Payment pack", pack);
        MenuItem mi = environment.getMenuItem();
        // Values in the pack take precedence over the menu item, both here for service and
        // commission and below for min and max sums.
        service = pack.getService() == null ? mi.getService() : pack.getService();
        fcr = ModuleHelper.getFraudControlRule(service.getId());
        pack.setFraudControlRule(fcr);
        Commission c = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();
        min = pack.getMinSum() != null ? pack.getMinSum() : service.getMinSum();
        maxPay = pack.getMaxSum() != null ? pack.getMaxSum() : service.getMaxSum();

        max = service.getMaxInputSum();

        if (max == null || max.isEmpty())
            max = service.getMaxSum();
        Sum opr = pack.getOperationSum();
        // A negative operation sum is reported and the module goes back to the main menu before
        // any screen is shown.
        if (opr != null && opr.getBasicSum() < 0) {
            ProblemNotifier.notifyProblem(environment.getMenuItem().getService().getId() + "->TransactionSumError: " + opr);
            context.toMainMenu();
            return;
        }

        // An empty Sum stands in for "no minimum", so the compareTo and isEmpty calls below do not
        // face null.
        if (min == null) {
            min = new Sum();
        }
        log.info("min sum=" + min + ", max=" + max + ", max payment sum=" + maxPay + ", max input sum=" + service.getMaxInputSum() + ", operation sum=" + opr);
        // A fixed operation sum below the minimum lowers the minimum to it. For example, min 100
        // and operation 50 give min 50, so the exact amount can still be paid.
        if (opr != null && opr.compareTo(min) < 0) {
            log.info("Fix min sum to=" + opr);
            min = opr;
        }
        Sum requireSum = PayDetector.calculateRequierSum(pack, opr, c, service, environment.getDateOfStartPayment(), mi.isIgnoreMinMaxCommission(), min, pack.getProviderFee());
        requireDiffSum = new Sum();
        List<Sum> packSums = PackUtility.getPackSums(pack);

        // With divided group commission, a divide sum and a fixed operation sum, the pack is split
        // into divided sums. The required sum is then calculated over those parts, and packSums is
        // replaced so that PayDetector also works on the divided list.
        if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null && !service.getDivideSum().isEmpty()
                && opr != null && !opr.isEmpty()) {
            packSums = PackUtility.getPackDivSums(pack);
            requireSum = CommissionCalculator.calculate(packSums, c, service.getCommission(), service.getMinComm(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
        }


        // The unrounded value is kept for the Cash.payment.requaired.rounding switch further down.
        Sum requireSumNoRounding = requireSum;
        // The diff rounding is taken from the unrounded value, before requireSum itself is rounded
        // to the cash unit nominal.
        requireDiffSum = roundRequireDiffSum(requireSum);
        requireSum = roundRequireSum(requireSum);

        // Fallback when no required sum came out: a service whose min equals its max payment is
        // priced from min. The next block covers any other non-empty min in the same way.
        if (requireSum == null && min.equals(maxPay)) {
            requireSum = CommissionCalculator.calculate(min, 1.0, c, service.getMinComm(), service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
            requireSumNoRounding = requireSum;
            requireDiffSum = roundRequireDiffSum(requireSum);
            requireSum = roundRequireSum(requireSum);
        }
        if (requireSum == null && !min.isEmpty()) {

            requireSum = CommissionCalculator.calculate(min, 1.0, c, service.getMinComm(), service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
            requireSumNoRounding = requireSum;
            requireDiffSum = roundRequireDiffSum(requireSum);
            requireSum = roundRequireSum(requireSum);
        }

        if (requireSum != null) {
            log.info("Required sum: " + requireSum);
        }

        // A required sum above max can never be collected, so an error dialog is shown instead of
        // the sum screen, and the devices are never enabled.
        if (requireSum != null && !requireSum.isEmpty() && requireSum.compareTo(max) > 0) {
            String errorMsg = "Required sum exceeds the MAX_SUM = " + max + ". Service id:" + service.getId() + ". Required sum: " + requireSum;

            final InputModule im = environment.getInputModule();

            // With the advanced input module, closing the dialog goes to the main menu; otherwise
            // it steps back to the input module through a BackIntent.
            if (im instanceof AdvancedInputModule) {
                String msg = MessageFormat.format(B.get("Module.payment.sum.exceeded.error", environment.getLocale()), max);

                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        msg, 10, DC.cases(8, environment.getLocale()), UserCase.Ok);
                ds.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        context.toMainMenu();
                    }
                });
                context.showDialog(ds);
                return;
            }

            String msg = MessageFormat.format(B.get("Module.payment.sum.exceeded", environment.getLocale()), max);
            DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    msg, 10, DC.cases(8, environment.getLocale()), UserCase.Ok);

            ds.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    cancel(new BackIntent(im));
                }
            });
            context.showDialog(ds);
            return;
        }
        // The listener is attached before the screen is shown, so no action is lost.
        sumScreen.setListener(listener);
        context.showScreen(new ContentScreenAdapterKbr(sumScreen));
        payDetector = new PayDetector(service, c, min, maxPay, opr, environment.getDateOfStartPayment(), packSums, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
        // The amount the user aims for is the pack's min sum, or its max sum when min is null or
        // empty.
        Sum wantSum = pack.getMinSum();
        if (wantSum == null || wantSum.isEmpty()) {
            wantSum = pack.getMaxSum();
        }
        // The rounding property defaults to true; when it is false the listener gets the exact,
        // unrounded required sum.
        Sum reqSum = AppDefaults.getInstance().getBooleanProperty("Cash.payment.requaired.rounding", true) ? requireSum : requireSumNoRounding;
        baseKeeperListener = new BaseKeeperListener(context,
                environment.getLocale(),
                sumScreen,
                reqSum,
                wantSum,
                service,
                payDetector,
                service.isAutoFinishPayment(),
                listener,
                pack.isAllowReturn());

        keeperListener = new KeeperObserverProxy(baseKeeperListener, externalObserver);

        log.info("Try enable cash manager");
        // The session's current keeper is passed in, so money already inserted earlier in the
        // session stays counted.
        enableCashManager(Session.getInstance().getCurrentKeeper());
        MediaPlayer.getInstance().play("pay_data.mp3");
    }

    @Override
    public void cancel(Intent intent) {
        if (intent != null) {
            _cancel(intent);
        } else {
            context.toMainMenu();
        }
    }

    /**
     * Turns cash acceptance back on around the given keeper, with the module's max, the allowed
     * notes and coins, keeperListener and fraudListener. Every path that disabled the devices
     * without ending the payment comes back here.
     */
    private void enableCashManager(final Keeper parent) {
        Integer rejectKol = null;
        Integer minNominalNote = null;
        Integer timeout = null;
        Boolean optionalSuccess = null;

        if (fcr != null) {
            // A zero in the fraud rule is passed as null, so CashManager gets no value for that
            // limit.
            rejectKol = fcr.getRejectKol() == 0 ? null : fcr.getRejectKol();
            minNominalNote = fcr.getMinNominalNote() == 0 ? null : fcr.getMinNominalNote();
            timeout = fcr.getTimeout() == 0 ? null : fcr.getTimeout();
            optionalSuccess = fcr.isOptionalSuccess();
        }

        if (parent != null) {
            log.info("Enable cash manager with keeper: " + parent + ", fraudrejectKol: " + rejectKol
                    + ", fraudMinNominalNote" + minNominalNote + ", fraudTimeout: " + timeout
                    + ", fraudOptionalSuccess: " + optionalSuccess);
        }

        // The allowed device set depends on whether the keeper already holds cash back cards; a
        // null keeper counts as having none.
        CashManager.getDefaultInstance().enable(parent, max,
                environment.getAllowedNotes(),
                environment.getAllowedCoins(),
                keeperListener, CashMobuleHelper.getAllowDevices(service, parent == null ? false : !parent.getCashBackCards().isEmpty()),
                rejectKol,
                minNominalNote,
                timeout,
                optionalSuccess, fraudListener, false);
    }

    @Override
    public synchronized boolean cancelRequest() {
        log.info("Try to cancel payment module");
        final Keeper keep = cbcKeeper;

        if (keep != null) {
            enableCashManager(keep);
        }

        Keeper keeper = CashManager.getDefaultInstance().disable();

        if (keeper != null && !keeper.getSum().isEmpty()) {
            log.info("Can't invoke CancelRequest");
            enableCashManager(keeper);
            return false;
        }

        return true;
    }

    /**
     * Handles three cases: the current keeper has money (enough or not enough to pay); current()
     * shows nothing but the keeper from disable has money; or both are empty, in which case the
     * intent just proceeds. Every path either calls process, re-enables the devices, or runs the
     * intent.
     */
    private synchronized void _cancel(Intent intent) {
        log.info("Cancel was requested on payment module");
        // An intent of type 0 is treated as the inactivity timeout and changes which questions are
        // asked.
        final boolean timeout = intent.getType() == 0;

        log.info("timout: " + timeout);
        log.info("AutoProcessDueToInactivity: " + (service == null ? "null" : service.getAutoProcessDueToInactivity()));
        log.info("isProcessLessMinimumPayments = " + environment.getPaymentSystem().isProcessLessMinimumPayments());

        // The parked popup keeper is re-enabled first, so current() below reflects the money held
        // in it.
        final Keeper keep = cbcKeeper;

        if (keep != null) {
            enableCashManager(keep);
        }

        final Keeper current = CashManager.getDefaultInstance().current();
        if (current != null && !current.getSum().isEmpty()) {
            log.info("Keeper is not empty. Disable cash devices");
            if (payDetector.canPay(payDetector.calculate(current))) {
                final Keeper keeper = CashManager.getDefaultInstance().disable();
                // On timeout with auto-processing configured, enough money is paid straight away
                // without a dialog.
                if (timeout && service != null && service.getAutoProcessDueToInactivity() != null) {
                    log.info("Exit by timeout, but the amount is sufficient for the payment. Process payment without question.");
                    process(keeper, UserCase.Ok, timeout);
                } else if (intent.getType() == 3) {
                    Session.getInstance().getPack().setKeeper(keeper);
                    intent.process();
                } else {
                    log.info("The amount is sufficient for the payment, ask question");
                    final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
                    // The question is built on the AWT event thread; its default answer is Ok with
                    // a 20-second timeout.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                    B.get(messageId, environment.getLocale()),
                                    20,
                                    DC.cases(4, environment.getLocale()),
                                    UserCase.Ok);

                            dialog.addListener(new DialogListener() {
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    // The dialog timing out counts toward undrawn funds only when
                                    // the cancel itself came from a timeout.
                                    boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper, userCase == UserCase.Timeout && timeout);
                                    log.info("isUndrawnFunds = " + isUndrawnFunds);
                                    // The checks are tried in order. Undrawn funds are processed
                                    // as Ok with the flag set; otherwise a timeout allowing a
                                    // partial payment is processed as Ok with the part-pay flag.
                                    // Anything else passes the user's answer on, so a non-Ok
                                    // answer makes process refund the income.
                                    if ((userCase == UserCase.Timeout || userCase == UserCase.Cancel) && environment.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds) {
                                        log.info("UndrawnFundsSum");
                                        Session.getInstance().getPack().setUndrawnFundsSum(true);
                                        process(keeper, UserCase.Ok, timeout);
                                    } else if (timeout && environment.getPaymentSystem().isProcessLessMinimumPayments() && !isUndrawnFunds && payDetector.canPayPart(keeper, true)) {
                                        log.info("PayPart");
                                        Session.getInstance().getPack().setPartPaySum(true);
                                        process(keeper, UserCase.Ok, timeout);
                                    } else {
                                        process(keeper, userCase, timeout);
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        }
                    });
                }

            } else {
                log.info("The amount is NOT sufficient for the payment, ask question");
                // Not enough to pay: the devices are switched off before the question, and the
                // dialog defaults to Cancel.
                final Keeper keeper = CashManager.getDefaultInstance().disable();
                if (intent.getType() == 3) {
                    Session.getInstance().getPack().setKeeper(keeper);
                    intent.process();
                } else {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                    B.get("Dialog.payment.cancel.continue", environment.getLocale()),
                                    20,
                                    DC.cases(5, environment.getLocale()),
                                    UserCase.Cancel);

                            dialog.addListener(new DialogListener() {
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper, userCase == UserCase.Timeout && timeout);
                                    if ((userCase == UserCase.Timeout || userCase == UserCase.Cancel) && environment.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds) {
                                        log.info("UndrawnFundsSum");
                                        Session.getInstance().getPack().setUndrawnFundsSum(true);
                                        process(keeper, UserCase.Ok, timeout);
                                    } else if (timeout && environment.getPaymentSystem().isProcessLessMinimumPayments() && !isUndrawnFunds && payDetector.canPayPart(keeper, true)) {
                                        log.info("PayPart");
                                        Session.getInstance().getPack().setPartPaySum(true);
                                        process(keeper, UserCase.Ok, timeout);
                                    } else if (userCase == UserCase.Cancel) {
                                        log.info("Disable cash devices");
                                        process(keeper, userCase, timeout);
                                    } else {
                                        enableCashManager(keeper);
                                        ModuleHelper.invoke(cancelListener);
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        }
                    });
                }
            }
        } else {
            // The keeper returned by disable is checked again, because it can hold money that
            // current() did not show.
            log.info("Keeper is empty. Disable cash devices");
            final Keeper keeper = CashManager.getDefaultInstance().disable();
            if (keeper != null && !keeper.getSum().isEmpty()) {
                log.info("New keeper state: " + keeper);
                // Going back with money inside is refused: the devices are turned back on and the
                // screen is released.
                if (intent.getType() == 3) {
                    log.info("Can't do back action. Enable devices again");
                    enableCashManager(keeper);
                    ModuleHelper.invoke(cancelListener);
                } else if (payDetector.canPay(payDetector.calculate(keeper))) {
                    if (timeout && service != null && service.getAutoProcessDueToInactivity() != null) {
                        log.info("Exit by timeout, but payment can be processed. Process payment without question.");
                        process(keeper, UserCase.Ok, timeout);
                    } else {
                        log.info("Payment can be processed, ask question");
                        final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                        B.get(messageId, environment.getLocale()),
                                        20,
                                        DC.cases(5, environment.getLocale()),
                                        UserCase.Ok);

                                dialog.addListener(new DialogListener() {
                                    public void dialogClosed(UserCase userCase) {
                                        log.info("User make choise " + userCase);
                                        boolean isUndrawnFunds = payDetector.isUndrawnFunds(keeper, userCase == UserCase.Timeout && timeout);
                                        if ((userCase == UserCase.Timeout || userCase == UserCase.Cancel) && environment.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds) {
                                            log.info("UndrawnFundsSum");
                                            Session.getInstance().getPack().setUndrawnFundsSum(true);
                                            process(keeper, UserCase.Ok, timeout);
                                        } else if ((userCase == UserCase.Timeout || timeout) && environment.getPaymentSystem().isProcessLessMinimumPayments() && !isUndrawnFunds && payDetector.canPayPart(keeper, true)) {
                                            log.info("PayPart");
                                            Session.getInstance().getPack().setPartPaySum(true);
                                            process(keeper, UserCase.Ok, timeout);
                                        } else if (userCase == UserCase.Cancel) {
                                            log.info("Process cancel");
                                            process(keeper, userCase, timeout);
                                        } else {
                                            log.info("Enable devices again");
                                            enableCashManager(keeper);
                                            ModuleHelper.invoke(cancelListener);
                                        }
                                    }
                                });
                                dialog.show(context.getShell());
                            }
                        });
                    }
                } else {
                    log.info("Payment can't be processed. Cancel payment");
                    // Too little to pay and no question is asked: undrawn funds are still
                    // processed as Ok with the flag, and otherwise the whole income is refunded
                    // through a Cancel.
                    if (environment.getPaymentSystem().isProcessLessMinimumPayments() && payDetector.isUndrawnFunds(keeper, timeout)) {
                        log.info("UndrawnFundsSum");
                        Session.getInstance().getPack().setUndrawnFundsSum(true);
                        process(keeper, UserCase.Ok, timeout);
                    } else {
                        process(keeper, UserCase.Cancel, timeout);
                    }
                }
            } else {
                // Nothing was inserted. If a card module session is open, its cash listeners are
                // cleared and it receives the intent; otherwise, or if that throws, the intent
                // runs directly.
                log.info("Keeper is empty. Process intent");
                Session.getInstance().getPack().setKeeper(keeper);
                try {
                    CardModuleStore cmStore = CardModuleStore.getInstance();
                    if (cmStore.getCurrentSession() != null) {
                        cmStore.clearCashRequireListener();
                        cmStore.clearBankCashRequireListener();
                        cmStore.invokeOutCancelListener(intent);
                    } else {
                        intent.process();
                    }
                } catch (Throwable th) {
                    intent.process();
                }
            }
        }
    }


    /**
     * Called from the fraud listener. With no money, any card session is closed (its errors
     * ignored) and the main menu opens. With money, the pack is marked as fraud and processed as
     * Ok, so the collected cash goes on to payout.
     */
    private void blockPayment() {
        log.info("Block payment on payment module");
        final Keeper current = CashManager.getDefaultInstance().current();
        if (current.getSum().isEmpty()) {
            log.info("Keeper is empty. Disable cash devices");
            final Keeper keeper = CashManager.getDefaultInstance().disable();
            if (keeper.getSum().isEmpty()) {
                log.info("Keeper is empty. Process intent");
                try {
                    if (CardModuleStore.getInstance().getCurrentSession() != null) {
                        CardModuleStore.getInstance().closeSession(true);
                    }
                } catch (Throwable th) {
                }
                context.toMainMenu();
            } else {
                log.info("Payment can't be processed. Cancel payment");
                Session.getInstance().getPack().setFraud(true);
                process(keeper, UserCase.Ok, false);
            }
        } else {
            log.info("Keeper is not empty. Disable cash devices");
            final Keeper keeper = CashManager.getDefaultInstance().disable();
            Session.getInstance().getPack().setFraud(true);
            process(keeper, UserCase.Ok, false);
        }

    }

    /**
     * Turns the final keeper into the pack's sum result and payments, then starts payout. The
     * keeper is added to the Z-report snapshot before the empty check, so that call happens even
     * on the early return.
     */
    private void process(Keeper keeper, UserCase userCase, boolean timeout) {
        log.info("Begin process payment, action=" + userCase + ", timeout=" + timeout);
        ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashSum(keeper);
        // An empty keeper reaching here is reported as problem #001 and ignored, which stops a
        // second call from paying twice.
        if (keeper.getSum().isEmpty()) {
            ProblemNotifier.getDefaultNotifier().onProblem("#001");
            log.error("Double click?");
            return;
        }
        Pack pkg = Session.getInstance().getPack();
        pkg.setKeeper(keeper);
        // Undrawn-funds and partial payments are calculated without change, so all inserted money
        // counts toward the payment.
        SumResult sumResult = pkg.isUndrawnFundsSum() || pkg.isPartPaySum() ? payDetector.calculateWithoutChange(keeper) : payDetector.calculate(keeper);
        Sum divSum = pkg.getService().getDivideSum();
        Sum os = pkg.getOperationSum();
        pkg.setFixedSum(os != null && !os.isEmpty());
        // Because && binds tighter than ||, this branch is taken when any of these holds: an
        // operation sum is set; no divide sum or more than one payment, without group commission;
        // a provider fee is set; the answer is not Ok; or it is a partial payment. The else branch
        // covers only plain Ok payments that are either divided or under group commission.
        if (os != null && !os.isEmpty()
                || (divSum == null || divSum.isEmpty() || pkg.getPayments().size() != 1)
                && !service.isGroupPaymentDividedCommission()
                || pkg.getProviderFee() != null
                || userCase != UserCase.Ok
                || pkg.isPartPaySum()) {
            // Inside that branch, only a fixed operation sum with a divide sum, one payment, no
            // provider fee, an Ok answer and no partial payment gets the divided calculation.
            if (os != null && !os.isEmpty() && divSum != null && !divSum.isEmpty() && pkg.getPayments().size() == 1 && pkg.getProviderFee() == null && userCase == UserCase.Ok && !pkg.isPartPaySum()) {
                sumResult = payDetector.calculate2(keeper);

                // With group commission, each calculated part becomes a payment. For a single
                // payment, the first part fills it and each further part adds a new Payment with
                // the same data; otherwise the parts are written onto the existing payments by
                // index. Payout starts here, skipping the common tail.
                if (service.isGroupPaymentDividedCommission()) {
                    Payment firstPayment = null;
                    List<SumResult> calculateList = payDetector.calculateList2(keeper);
                    if (pkg.getPayments().size() == 1) {
                        for (SumResult sr : calculateList) {
                            if (firstPayment == null) {
                                Payment payment = Session.getInstance().getPack().getPayments().get(0);
                                payment.setSumOut(sr.getOut());
                                payment.setSumСomm(sr.getCommission());
                                firstPayment = payment;
                            } else {
                                Payment p = new Payment();
                                p.setData(firstPayment.getData());
                                p.setSumOut(sr.getOut());
                                p.setSumСomm(sr.getCommission());
                                Session.getInstance().getPack().getPayments().add(p);

                            }
                        }
                    } else {
                        int idx = 0;
                        for (SumResult sr : calculateList) {
                            Payment payment = Session.getInstance().getPack().getPayments().get(idx);
                            payment.setSumOut(sr.getOut());
                            payment.setSumСomm(sr.getCommission());
                            idx++;
                        }

                    }
                    pkg.setSumResult(sumResult);
                    pkg.setCancel(false);
                    startPayout(environment);
                    return;
                } else if (divSum != null && !divSum.isEmpty()) {
                    Sum totalInput = new Sum(sumResult.getOut());
                    log.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);
                    int count = totalInput.getBasicSum() / divSum.getBasicSum();
                    if (!totalInput.divRest(divSum).isEmpty()) {
                        count++;
                    }
                    count--;
                    Payment payment = Session.getInstance().getPack().getPayments().get(0);
                    payment.setOperationSum(divSum);
                    for (int i = 0; i < count; i++) {
                        Payment payment1 = new Payment();
                        payment1.setData(payment.getData());
                        payment1.setOperationSum(divSum);
                        Session.getInstance().getPack().getPayments().add(payment1);
                    }
                    Session.getInstance().getPack().setSumDistributionType("consistent");
                }
            }

        } else {
            // The same group split as above, but over calculateList. A non-Ok answer here refunds
            // the whole income as change, clears commission and out, and cancels the package
            // before payout.
            if (service.isGroupPaymentDividedCommission()) {
                Payment firstPayment = null;
                List<SumResult> calculateList = payDetector.calculateList(keeper);
                if (pkg.getPayments().size() == 1) {
                    for (SumResult sr : calculateList) {
                        if (firstPayment == null) {
                            Payment payment = Session.getInstance().getPack().getPayments().get(0);
                            payment.setSumOut(sr.getOut());
                            payment.setSumСomm(sr.getCommission());
                            firstPayment = payment;
                        } else {
                            Payment p = new Payment();
                            p.setData(firstPayment.getData());
                            p.setSumOut(sr.getOut());
                            p.setSumСomm(sr.getCommission());
                            Session.getInstance().getPack().getPayments().add(p);

                        }
                    }
                } else {
                    int idx = 0;
                    for (SumResult sr : calculateList) {
                        Payment payment = Session.getInstance().getPack().getPayments().get(idx);
                        payment.setSumOut(sr.getOut());
                        payment.setSumСomm(sr.getCommission());
                        idx++;
                    }

                }
                if (userCase == UserCase.Ok) {
                    pkg.setSumResult(sumResult);
                    pkg.setCancel(false);
                } else {
                    sumResult.setChange(sumResult.getIncome());
                    sumResult.setCommission(new Sum());
                    sumResult.setOut(new Sum());
                    PackUtility.cancelPackage(pkg);
                    pkg.setSumResult(sumResult);
                    pkg.setCancel(true);
                }
                startPayout(environment);
                return;

            } else if (divSum != null && !divSum.isEmpty()) {
                Sum totalInput = new Sum(sumResult.getOut());
                log.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);
                int count = totalInput.getBasicSum() / divSum.getBasicSum();
                if (!totalInput.divRest(divSum).isEmpty()) {
                    count++;
                }
                count--;
                Payment payment = Session.getInstance().getPack().getPayments().get(0);
                payment.setOperationSum(divSum);
                for (int i = 0; i < count; i++) {
                    Payment payment1 = new Payment();
                    payment1.setData(payment.getData());
                    payment1.setOperationSum(divSum);
                    Session.getInstance().getPack().getPayments().add(payment1);
                }
                Session.getInstance().getPack().setSumDistributionType("consistent");

            }
        }


        // One payment gets the whole out sum. On refusal, everything inserted goes back as change,
        // and commission, out and provider out are set to zero.
        if (pkg.getPayments().size() == 1) {
            log.info("Process single operation pack");

            Payment p = pkg.getPayments().get(0);
            if (userCase == UserCase.Ok) {
                p.setSumOut(sumResult.getOut());
                pkg.setSumResult(sumResult);
                pkg.setCancel(false);

            } else {
                sumResult.setChange(sumResult.getIncome());
                sumResult.setCommission(new Sum());
                sumResult.setOut(new Sum());
                sumResult.setOutProv(new Sum());

                p.setSumOut(new Sum());
                pkg.setSumResult(sumResult);
                pkg.setCancel(true);
            }
        } else {
            log.info("Pack size: " + pkg.getPayments().size());
            // Several payments share the result through PackUtility.distributeSum; on refusal, the
            // package is cancelled and the whole income becomes change.
            if (userCase == UserCase.Ok) {

                pkg.setSumResult(sumResult);

                PackUtility.distributeSum(pkg, sumResult);
                pkg.setCancel(false);
            } else {
                sumResult.setChange(sumResult.getIncome());
                sumResult.setCommission(new Sum());
                sumResult.setOut(new Sum());
                sumResult.setOutProv(new Sum());

                PackUtility.cancelPackage(pkg);
                pkg.setSumResult(sumResult);
                pkg.setCancel(true);
            }
        }

        startPayout(environment);
    }


    /**
     * Rounding applies only when there is no coin validator, since then only the first cash unit's
     * nominal can be inserted. For example, 1350 with a nominal of 100 leaves 50, so 50 is added
     * to reach 1400; a multiple of the nominal is returned unchanged.
     */
    private Sum roundRequireSum(Sum requireSum) {
        if (requireSum == null) {
            return requireSum;
        }

        if (CashDeviceManager.getInstance().getDefaultCoinValidator() == null) {
            CashUnit[] cashUnits = CashFactory.getDefaultInstance().getCashUnits();
            if (cashUnits != null && cashUnits.length > 0) {
                int ost = requireSum.getBasicSum() % cashUnits[0].getNominal().getBasicSum();
                if (ost > 0) {
                    return requireSum.add(cashUnits[0].getNominal().sub(new Sum(ost)));
                }
            }
        }

        return requireSum;
    }

    /**
     * Rounds up to the next multiple of 100 basic units: 1350 leaves 50 and becomes 1400, while
     * 1400 stays the same; null passes through.
     */
    private Sum roundRequireDiffSum(Sum requireSum) {
        if (requireSum == null) {
            return requireSum;
        }
        int ost = requireSum.getBasicSum() % 100;
        if (ost > 0) {
            return requireSum.add(new Sum(100 - ost));
        }

        return requireSum;
    }

    /**
     * Sends sum-screen actions to the module. Any exception is logged and swallowed, so a failed
     * action leaves the screen as it was and does not run cancelListener.
     */
    private class LocalScreenListener extends ScreenAdapter {
        @Override
        public void onAction(final String action, final Map<String, Object> data, Runnable cancelListener) {
            try {
                log.info("Action on sum screen: " + action);
                // The listener is stored on the module, so popups opened by this action can
                // release the screen when they close.
                CashPaymentModule.this.cancelListener = cancelListener;
                if (ActionType.isCbc(action)) {
                    // The devices are switched off while a card is being added; whether cash back
                    // cards are allowed depends on the service and on whether the keeper already
                    // holds cash.
                    cbcKeeper = CashManager.getDefaultInstance().disable();
                    log.info("Keeper: " + cbcKeeper);

                    if (!CashMobuleHelper.isAllowCBC(service, !cbcKeeper.getCashSum().isEmpty())) {
                        log.info("CBC disable for this service ");
                        enableCashManager(cbcKeeper);
                        ModuleHelper.invoke(cancelListener);
                        return;
                    }

                    pinScreen.init(environment.getLocale());
                    // The popup closes 5 seconds before the inactivity timeout, but never later
                    // than 40 seconds. For example, a 60-second timeout gives 40 and a 30-second
                    // one gives 25.
                    CustomPopupDialog cpd = new CustomPopupDialog(pinScreen, Math.min(40, getInactivityTimeout() - 5), null, true);
                    cpd.addListener(new LocalPinCodeListener());
                    context.showDialog(cpd);
                } else if (ActionType.isExit(action)) {
                    cancel(new ExitIntent(context, 2));
                } else if (ActionType.isPrev(action)) {
                    // Back goes to the template module when one is active, otherwise to the input
                    // module.
                    Restorable parent = null;
                    if (environment.getTemplateModule() != null && environment.getTemplateModule().isActive()) {
                        parent = environment.getTemplateModule();
                    } else {
                        parent = environment.getInputModule();
                    }
                    cancel(new BackIntent(parent));
                } else if (ActionType.isNext(action)) {
                    // Next pays at once with whatever is in the keeper; the sufficiency checks
                    // that _cancel makes are not repeated here.
                    final Keeper keeper = CashManager.getDefaultInstance().disable();
                    process(keeper, UserCase.Ok, false);
                } else if (ActionType.isPayPart(action)) {
                    final Keeper keeper = CashManager.getDefaultInstance().disable();
                    log.info("ActionType.PayPart");
                    // The part-pay flag is set before process, so the calculation there is done
                    // without change.
                    Session.getInstance().getPack().setPartPaySum(true);
                    process(keeper, UserCase.Ok, false);
                } else if (ActionType.isCommission(action)) {
                    if (commissionPanel != null) {
                        // The commission is calculated on the current keeper before the devices
                        // are switched off; the panel gets it together with the environment, the
                        // pack, the keeper sum, the screen data and the personal numbers.
                        SumResult sr = payDetector.calculate(CashManager.getDefaultInstance().current());

                        Map<String, Object> dt = new HashMap<String, Object>();
                        dt.put("env", environment);
                        dt.put("sr", sr);
                        dt.put("pack", Session.getInstance().getPack());
                        if (CashManager.getDefaultInstance().current() != null) {
                            dt.put("keeper-sum", CashManager.getDefaultInstance().current().getSum());
                        }
                        dt.put("screen-data", data);
                        dt.put("pernumbers", ReferenceManager.getInstance().getPersonalNumbers(environment.getMenuItem().getService()));

                        commissionPanel.init(new CompleteInit(null,
                                environment.getMenuItem().getService(),
                                environment.getMenuItem().getCommission(),
                                sr,
                                dt,
                                environment.getLocale(),
                                environment.getDateOfStartPayment(),
                                "CASH",
                                environment.getMenuItem()));
                        // The keeper is parked while the commission popup is shown. The popup uses
                        // the pin-code listener, so closing it with no value re-enables the
                        // devices.
                        cbcKeeper = CashManager.getDefaultInstance().disable();
                        CustomPopupDialog dialog = new CustomPopupDialog(commissionPanel, Math.min(30, getInactivityTimeout() - 5));
                        dialog.addListener(new LocalPinCodeListener());
                        context.showDialog(dialog);
                    } else {
                        ModuleHelper.invoke(cancelListener);
                    }
                } else if (ActionType.isEdit(action)) {
                    toDiffScreen();
                } else {
                    ProblemNotifier.getDefaultNotifier().onProblem("Unknown action on sumscreen: " + action);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
                log.error(Arrays.toString(ex.getStackTrace()));
            }
        }

        /**
         * The new locale is kept in the environment, and every later dialog text is looked up with
         * it.
         */
        public void onLocale(Locale locale) {
            environment.setLocale(locale);
        }

        public void onRedirect(int serviceId) {
            _redirect(serviceId);
        }
    }

    /**
     * Opens the diff-sum screen where the user can change the amount. This is refused when the
     * pack has a fixed operation sum or a provider fee; otherwise the devices are switched off and
     * the keeper is parked until LocalDiffSumListener takes it back.
     */
    public void toDiffScreen() {
        Pack pack = Session.getInstance().getPack();
        if (pack.getOperationSum() != null && !pack.getOperationSum().isEmpty()) {
            log.info("Operation sum is set. Can't to edit max sum");
            ModuleHelper.invoke(cancelListener);
            return;
        }

        if (pack.getProviderFee() != null) {
            log.info("Provider fee is set, can't edit max sum");
            ModuleHelper.invoke(cancelListener);
            return;
        }

        cbcKeeper = CashManager.getDefaultInstance().disable();
        ModuleHelper.invoke(cancelListener);
        try {
            ModuleHelper.showDiffSumScreen(new LocalDiffSumListener(),
                    diffScreen,
                    environment,
                    context,
                    cbcKeeper.getSum(),
                    requireDiffSum,
                    this);
        } catch (Exception ex) {
            // If the screen cannot be shown, the parked keeper is re-enabled at once and cleared,
            // so the devices do not stay off.
            log.error(ex, ex);
            enableCashManager(cbcKeeper);
            cbcKeeper = null;
        }
    }

    /**
     * A non-null close value is taken as the entered pin and sent to the task executor, with
     * cbcKeeper still parked until the activation result comes back. Closing without a value
     * re-enables the devices, clears the parked keeper and hides the popup.
     */
    private class LocalPinCodeListener implements CustomDialogListener {

        public void onClose(Object type) {
            ModuleHelper.invoke(cancelListener);

            if (type != null) {
                String pincode = (String) type;
                log.info("Input pincode received");
                ModuleHelper.invoke(cancelListener);
                context.getTaskExecutor().execute(new PincodeActivator(pincode));
            } else {
                log.info("Close pincode screen");
                ModuleHelper.invoke(cancelListener);
                enableCashManager(cbcKeeper);
                cbcKeeper = null;
                context.getShell().showPopup(null);
            }
        }
    }

    /**
     * Activates a cash back card on the task executor. execute only asks the server for the room
     * left under the limit, and onResult adds the card to the parked keeper or shows an error.
     */
    private class PincodeActivator implements Task {
        private final String pin;

        public PincodeActivator(String pin) {
            this.pin = pin;
        }

        public String getMessage() {
            return B.get("Request.cbc.wait");
        }

        public Object execute() {
            // For example, with a limit of 15000 and 5000 already in the keeper, activation is
            // requested for 10000. A keeper at or above the limit, or a missing limit, gives
            // ErrSum without any server call.
            Sum localMaxSum = payToolServiceLimit != null ? payToolServiceLimit.getMaxSum() : max;
            if (localMaxSum != null && !localMaxSum.isEmpty()) {
                if (localMaxSum.compareTo(cbcKeeper.getSum()) > 0) {
                    Sum rest = localMaxSum.sub(cbcKeeper.getSum());
                    log.info("Maximum nominal: " + localMaxSum);
                    log.info("Allowed rest: " + rest);
                    try {
                        return context.getServerConnector().acivateCashBackCard(pin, new Sum(), localMaxSum.sub(cbcKeeper.getSum()), SequenceManager.getValueQuietly("cbcard"));
                    } catch (ConnectorException ex) {
                        // A connector failure is returned as the result object, so onResult shows
                        // the network error text.
                        return ex;
                    }
                } else {
                    log.info("Keeper reached max sum. Return error. Max=" + localMaxSum + ", keeper=" + cbcKeeper.getSum());
                    return new ActivationResult(ActivationResultType.ErrSum, 0, null);
                }
            } else {
                log.info("Max sum is not specify. Return error");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }
        }

        /**
         * On success, a new cash back card carrying the remaining value and the operation id is
         * added to the parked keeper, and the devices are re-enabled with it. Any other result
         * shows an error dialog on the AWT thread, which does the re-enable when it closes.
         */
        public void onResult(Object object) {
            log.info("Result: " + object);

            String text;
            if (object instanceof ActivationResult) {
                ActivationResult ar = (ActivationResult) object;
                if (ar.getError() == ActivationResultType.Ok) {
                    CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
                    cbc.setNominal(ar.getRest());
                    cbc.setRef(ar.getIdOperation());
                    cbcKeeper.addCashBackCard(cbc);
                    enableCashManager(cbcKeeper);
                    cbcKeeper = null;
                    return;
                } else {
                    // Error texts are looked up by appending the result type to the key prefix;
                    // any result that is not an ActivationResult uses the ErrNetwork text.
                    text = B.get("Request.cbc.err." + ar.getError(), environment.getLocale());
                }
            } else {
                text = B.get("Request.cbc.err." + ActivationResultType.ErrNetwork, environment.getLocale());
            }

            EventQueue.invokeLater(new DialogRunnable(text));
        }

    }

    /**
     * Shows a card activation error. Closing the dialog gives the parked keeper back to the cash
     * manager and clears it, so the devices are on again whatever the answer.
     */
    private class DialogRunnable implements Runnable {
        private final String text;

        public DialogRunnable(String text) {
            this.text = text;
        }

        public void run() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, text, 10, DC.cases(1, environment.getLocale()), UserCase.Ok);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    enableCashManager(cbcKeeper);
                    cbcKeeper = null;
                }
            });
            context.showDialog(dialog);
        }

    }




    /**
     * The parked keeper is taken and cleared at the start, so each action must either re-enable it
     * or, for Edit, park it again. The diff screen is released before any branch runs.
     */
    private class LocalDiffSumListener extends ScreenAdapter {
        @Override
        public void onAction(final String action, Map<String, Object> data, Runnable cancelListener) {
            CashPaymentModule.this.cancelListener = cancelListener;
            Keeper keeper = CashPaymentModule.this.cbcKeeper;
            Sum income = CashPaymentModule.this.cbcKeeper.getSum();
            CashPaymentModule.this.cbcKeeper = null;

            ModuleHelper.invoke(cancelListener);


            if (ActionType.isPrev(action)) {
                enableCashManager(keeper);
                context.showScreen(new ContentScreenAdapterKbr(sumScreen));
            } else if (ActionType.isExit(action)) {
                enableCashManager(keeper);
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // The typed amount becomes the PayDetector's maximum diff sum. A value equal to
                // the inserted sum, or one that fails to parse, is stored as null.
                Object obj = data.get("diff-sum");
                Sum diffSum = null;
                if (obj instanceof InputElement) {
                    InputElement ie = (InputElement) obj;
                    try {
                        diffSum = new Sum(Double.parseDouble(ie.getValue()));
                        if (diffSum.equals(income)) {
                            diffSum = null;
                        }
                    } catch (Exception ex) {
                        log.error(ex, ex);
                    }
                }
                log.info("User diff sum: " + diffSum);
                payDetector.setMaxDiffSum(diffSum);
                enableCashManager(keeper);
                context.showScreen(new ContentScreenAdapterKbr(sumScreen));

            } else if (ActionType.isEdit(action)) {
                // Edit keeps the screen open, so the keeper is parked again and the devices stay
                // off. The preview prices the typed amount as a one-card keeper and pushes the
                // result to the screen under sum-result.
                CashPaymentModule.this.cbcKeeper = keeper;
                Object obj = data.get("diff-sum");
                if (obj instanceof InputElement) {
                    InputElement ie = (InputElement) obj;
                    try {
                        Sum diffSum = new Sum(Double.parseDouble(ie.getValue()));
                        Keeper k = new Keeper();
                        k.addCashBackCard(new CashBackCard(0, diffSum));
                        SumResult sr = payDetector.calculateNoDiff(k);
                        CashPaymentModule.this.diffScreen.updateData(Collections.singletonMap("sum-result", sr));
                    } catch (Exception ex) {
                        log.error(ex, ex);
                    }
                }
            }
        }
    }

    /**
     * Fraud callbacks are moved onto the Swing thread. With fraud.block-on-payment set to true,
     * the pack is only marked as fraud and the payment goes on; the default, false, blocks the
     * payment through blockPayment.
     */
    private class LocalFraudListener implements FraudListener {

        @Override
        public void fraudDetected(Integer fraudTimeout) {

            log.error("Fraud Detected. Block payment");

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {

                    if (AppDefaults.getInstance().getBooleanProperty("fraud.block-on-payment", false)) {
                        Session.getInstance().getPack().setFraud(true);
                    } else {
                        blockPayment();
                    }

                }
            });

        }

    }

    /**
     * Created with the module and passed to every CashManager.enable call.
     */
    private final FraudListener fraudListener = new LocalFraudListener();

    @Override
    public boolean canRedirect() {
        Keeper current = CashManager.getDefaultInstance().current();
        log.info("canRedirect: Request for permission to redirect from PaymentModule");
        if (current != null && !current.getSum().isEmpty()) {
            log.info("canRedirect: Current keeper is not empty. Skip redirect");
            return false;
        }

        log.info("canRedirect: Keeper is empty. Disable cash devices");
        Keeper keeper = CashManager.getDefaultInstance().disable();
        if (keeper != null && !keeper.getSum().isEmpty()) {
            log.info("canRedirect: Current keeper is not empty");
            enableCashManager(keeper);
            return false;
        } else {
            log.info("canRedirect: Keeper is empty. Process redirect");
            return true;
        }
    }

}
