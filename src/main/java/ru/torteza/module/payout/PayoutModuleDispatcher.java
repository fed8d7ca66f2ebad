/*
 * Chooses how a payment's change is returned once the payment is taken, and passes control on to
 * the processing module when done. `_startPayout` reads the session pack and its sum result and
 * derives a change-type bit mask from the service, dropping options the kiosk cannot serve. It
 * then either calls one payout method directly or shows a two-option dialog whose listener calls
 * one. Each payout method records a payback type on the pack and on the correct pack, if present,
 * then calls `environment.getProcessingModule().process`. Cash payout is asynchronous: the hopper
 * reports back through `LocalHopperListener`, which finishes the flow.
 */
package ru.torteza.module.payout;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.hdw.dev.cashdisp.CashDispenser;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.PinCodeGenerator;

/**
 * The fields `environment`, `pack` and `sr` are set at the start of `_startPayout` and read by
 * every later step, including dialog and hopper callbacks that run after it returns, so that
 * method must run before any other.
 */
public class PayoutModuleDispatcher extends BasePayoutModule {

    /**
     * Boolean setting, false by default; when true, a cancelled payment whose payback type is not
     * 4 gets its change only on a cash back card.
     */
    private static final String NO_CASH_ON_CANCEL_KEY = "Module.payout.no-cash-oncancel";

    private final Logger log = Logger.getLogger("pay");

    /**
     * One wait screen shared by `payoutToCash`, `payoutToCoin` and the hopper listener, whose
     * `onProcess` rewrites its text while coins are dispensed.
     */
    private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");

    /**
     * Either device may be null; when both are, the cash bit is removed from the change mask.
     */
    private final IHopper hopper = Hopper.getDefaultHopper();

    private final CashDispenser dispancer = Cdm.getInstance();

    /**
     * Set per payout from the argument, pack and sum result of `_startPayout`.
     */
    private Environment environment;

    private Pack pack;

    private SumResult sr;

    public PayoutModuleDispatcher(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startPayout(final Environment environment) {

        this.environment = environment;

        // The field `sr` read below is the same sum result later read through
        // `pack.getSumResult()`, so the change amount can be taken from either.
        pack = Session.getInstance().getPack();

        sr = pack.getSumResult();

        // A null or empty change means there is nothing to return, so the pack gets an empty
        // `Keeper` and processing continues at once.
        if ((sr.getChange() == null) || sr.getChange().isEmpty()) {

            skipPayout("Payment has no change, process payment", new Keeper());

        } else {

            if (!ModuleHelper.isDeferredPayout(pack)) {

                log.info("Payout amount: " + sr.getChange());

                Keeper keeper = new Keeper();

                // The change is stored on the pack as a payback before a method is chosen;
                // `payoutToCash` later replaces it with an empty `Keeper`, and the hopper result
                // replaces that with what was actually dispensed.
                keeper.addPayback(pack.getSumResult().getChange());

                pack.setChange(keeper);

                // A cancelled payment skips the mask and any dialog when the setting is on, unless
                // its payback type is already 4.
                if (AppDefaults.getInstance().getBooleanProperty(NO_CASH_ON_CANCEL_KEY, false) && pack.isCancel() && pack.getPaybackType() != 4) {

                    payoutToPin();

                } else {

                    final Service srv = pack.getService();

                    // change type mask bits: 1 - PIN, 2 - SERVICE, 4 - CASH, 8 - MOBILE, 0x10 - TO_SAVE
                    int cm = srv.getChangeType();
                    // Only the local copy `cm` is changed; the service's own change type is
                    // untouched, which is why both old and new masks can be logged.
                    if ((hopper == null) && (dispancer == null)) {
                        log.error("Hopper or dispancer is not found. Remove cash change.");
                        cm = cm & ~4;
                        log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
                    }

                    // The mobile bit stays only when `isToMobileEnable` allows it. The method is
                    // passed whether the service also has the TO_SAVE bit, and may keep mobile on
                    // that basis alone.
                    if ((cm & 8) > 0) {
                        if (!this.isToMobileEnable((srv.getChangeType() & 0x10) > 0)) {
                            log.error("Remove TO_MOBILE change.");
                            cm = cm & ~8;
                            log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
                        }
                    }

                    // Counts only the five known bits, so any higher bit in the service mask never
                    // adds an option.
                    int cnt = getChangeVarCount(cm);

                    log.info("Change types count: " + cnt);
                    log.info("Avaliable types: " + this.getTypes(cm));

                    // With zero or one option the first match in the order SERVICE, MOBILE, CASH,
                    // TO_SAVE wins. An empty mask, for example 0 after cash was stripped, falls
                    // through to PIN.
                    if (cnt <= 1) {
                        if ((cm & 2) > 0) {
                            payoutToService();
                        } else if ((cm & 8) > 0) {
                            payoutToMobile();
                        } else if (((cm & 4) > 0) && ((hopper != null) || (dispancer != null))) {
                            payoutToCash();
                        } else if ((cm & 0x10) > 0) {
                            payoutToSave();
                        } else {
                            payoutToPin();
                        }
                    } else if (cnt >= 2) {

                        // Every pair of the five bits has a branch below, so any mask with two or
                        // more bits reaches a dialog. When three or more bits are set, only the
                        // first matching pair is offered; for example, mask 0x07 (PIN, SERVICE,
                        // CASH) matches the PIN/cash branch, and service is never offered.
                        final String message = MessageFormat.format(
                                B.get("Module.payout.select", environment.getLocale()), SumFormatter.formatRound(sr
                                        .getChange().getBasicSum()));
                        // The dialog gets the prompt with the rounded change sum, the service, and
                        // a case set from `DC.cases` for this pair of options.
                        if (((cm & 1) > 0) && ((cm & 4) > 0)) { //pin,cash
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(18, environment.getLocale()),
                                    UserCase.Ok, srv);
                            // Only `Cancel` leads to PIN; any other closing result, not only `Ok`,
                            // leads to cash.
                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Cancel) {
                                        payoutToPin();
                                    } else {
                                        payoutToCash();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if (((cm & 1) > 0) && ((cm & 2) > 0)) { //pin,service
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(15, environment.getLocale()),
                                    UserCase.Ok, srv);
                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Cancel) {
                                        payoutToPin();
                                    } else {
                                        payoutToService();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if (((cm & 4) > 0) && ((cm & 2) > 0)) { //cash,service
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(19, environment.getLocale()),
                                    UserCase.Ok, srv);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Cancel) {
                                        payoutToService();
                                    } else {
                                        payoutToCash();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if ((cm & 8) > 0 && ((cm & 1) > 0)) { //to mobile, pin
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(30, environment.getLocale()),
                                    UserCase.Ok, srv);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Ok) {
                                        payoutToMobile();
                                    } else {
                                        payoutToPin();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if ((cm & 8) > 0 && ((cm & 2) > 0)) { //to mobile, service
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(32, environment.getLocale()),
                                    UserCase.Ok, srv);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Ok) {
                                        payoutToMobile();
                                    } else {
                                        payoutToService();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if ((cm & 8) > 0 && ((cm & 4) > 0)) { //to mobile, cash
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(31, environment.getLocale()),
                                    UserCase.Ok, srv);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Ok) {
                                        payoutToMobile();
                                    } else {
                                        payoutToCash();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if ((cm & 8) > 0 && ((cm & 0x10) > 0)) { //to mobile, tosave
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(33, environment.getLocale()),
                                    UserCase.Ok, srv);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Ok) {
                                        payoutToMobile();
                                    } else {
                                        payoutToSave();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if (((cm & 1) > 0) && ((cm & 0x10) > 0)) { //pin, tosave
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(25, environment.getLocale()),
                                    UserCase.Ok, srv);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Cancel) {
                                        payoutToPin();
                                    } else {
                                        payoutToSave();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if (((cm & 0x10) > 0) && ((cm & 2) > 0)) { //tosave, service
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(26, environment.getLocale()),
                                    UserCase.Ok, srv);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Cancel) {
                                        payoutToService();
                                    } else {
                                        payoutToSave();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        } else if (((cm & 0x10) > 0) && ((cm & 4) > 0)) { //tosave, cash
                            final DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                                    DialogType.Info,
                                    message,
                                    20,
                                    DC.cases(27, environment.getLocale()),
                                    UserCase.Ok, srv);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Cancel) {
                                        payoutToCash();
                                    } else {
                                        payoutToSave();
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        }
                    }
                }
            } else {

                // Payback type 4 marks a deferred payout. The full change goes to the pack as a
                // payback, and the processing step handles it after the payment.
                pack.setPaybackType(4);
                log.info("Payout amount: " + sr.getChange());

                Keeper keeper = new Keeper();

                keeper.addPayback(pack.getSumResult().getChange());

                skipPayout("Payout will be made after payment processing", keeper);

            }

        }

    }

    /**
     * Shared exit for the no-change and deferred cases: it stores the given change and hands
     * control to processing without setting a payback type.
     */
    private void skipPayout(final String text, final Keeper change) {

        log.info(text);

        pack.setChange(change);

        environment.getProcessingModule().process(environment);

    }

    /**
     * Tests bits 0 to 4, one per change type; for example, mask 0x15 (PIN, CASH, TO_SAVE) gives 3,
     * and mask 0x20 gives 0.
     */
    private int getChangeVarCount(int mask) {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if ((mask & (1 << i)) > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Builds a comma-separated list for the log in the fixed order CASH, PIN, SERVICE, TO_SAVE,
     * MOBILE; for example, mask 0x05 gives "CASH,PIN".
     */
    private String getTypes(int mask) {
        StringBuilder sb = new StringBuilder();
        if ((mask & 4) > 0) {
            sb.append("CASH,");
        }
        if ((mask & 1) > 0) {
            sb.append("PIN,");
        }
        if ((mask & 2) > 0) {
            sb.append("SERVICE,");
        }
        if ((mask & 0x10) > 0) {
            sb.append("TO_SAVE,");
        }
        if ((mask & 8) > 0) {
            sb.append("MOBILE,");
        }
        String res = sb.toString();
        // An empty mask is shown as "PIN*" because `_startPayout` falls back to PIN when no option
        // is left. Otherwise the trailing comma is cut off.
        if (res.isEmpty()) {
            res = "PIN*";
        } else {
            res = res.substring(0, res.length() - 1);
        }

        return res;
    }

    /**
     * Payback type 1. This is the common fallback of the other payout methods and of hopper
     * errors.
     */
    private void payoutToPin() {

        log.info("Payout to cash back card");
        log.info("Need's to make payback");

        pack.setPaybackType(1);
        setPaybackTypeInCorrectPack(1);

        // The card holds a newly generated PIN and the full change amount from the sum result.
        pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), pack.getSumResult().getChange()));

        environment.getProcessingModule().process(environment);

    }

    /**
     * Payback type 5. It sets no payback data and is also the fallback when mobile payout cannot
     * find a provider or service.
     */
    private void payoutToSave() {

        log.info("Payout to save service");
        log.info("Need's to make payback");

        pack.setPaybackType(5);
        setPaybackTypeInCorrectPack(5);

        environment.getProcessingModule().process(environment);

    }

    /**
     * Payback type 3. Only the type is recorded, and the processing module is left to act on it.
     */
    private void payoutToService() {

        log.info("Payout to service");

        pack.setPaybackType(3);
        setPaybackTypeInCorrectPack(3);

        environment.getProcessingModule().process(environment);

    }

    /**
     * Payback type 6, used when the phone number, its provider and a matching menu service are all
     * found. A missing number falls back to PIN, and a missing provider or service falls back to
     * TO_SAVE, whether or not TO_SAVE is in the service mask.
     */
    private void payoutToMobile() {

        log.info("Payout to mobile");
        InputElement chnum = null;

        Service changesrv = null;

        // The phone number is looked up only in the first payment's data, under the key given by
        // `environment.getChangeNumber()`. A value that is not an `InputElement` counts as absent.
        Object objchnum = pack.getPayments().get(0).getData().get(environment.getChangeNumber());
        if (objchnum != null && (objchnum instanceof InputElement)) {
            chnum = (InputElement) objchnum;
        }

        Integer idprov = null;
        if (chnum != null) {
            idprov = FederalNumberValidator.getInstance().getProvider(chnum.getValue());
        }

        // The provider id selects a mobile menu item by walking the menu with
        // `MobileSearchVisitor`, and that item's service receives the change.
        if (idprov != null) {
            final MobileSearchVisitor visitor = new MobileSearchVisitor(idprov);
            MenuUtils.processMenu(visitor);
            if (visitor.getMenuItem() != null) {
                changesrv = visitor.getMenuItem().getService();
            }
        }


        if (chnum == null) {
            log.error("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            ProblemNotifier.getDefaultNotifier();
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            payoutToPin();
        } else if (idprov == null) {
            log.error("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            ProblemNotifier.getDefaultNotifier();
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            payoutToSave();
        } else if (changesrv == null) {
            log.error("Can not transfer change to mobile. Service is not found");
            ProblemNotifier.getDefaultNotifier();
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Service is not found");
            payoutToSave();
        } else {

            log.info("Need's to make payback");


            pack.setPaybackType(6);
            // The payback data and service are stored with the type so processing knows which
            // number and service to pay.
            pack.setPaybackData(chnum);
            pack.setPaybackService(changesrv);
            setPaybackTypeInCorrectPack(6);

            environment.getProcessingModule().process(environment);

        }

    }

    /**
     * Payback type 2. It only prepares the pack and leaves the actual dispensing to
     * `payoutToCoin`.
     */
    private void payoutToCash() {

        log.info("Payout to cash");

        waitScreen.setText(B.get("Module.payout.cash.wait", environment.getLocale()));

        context.showWait(waitScreen);

        pack.setPaybackType(2);
        // Resetting change to an empty `Keeper` makes its cash sum zero, so `payoutToCoin` asks
        // the hopper for the whole change. For example, a change of 37 minus 0 requests 37.
        pack.setChange(new Keeper());
        setPaybackTypeInCorrectPack(2);

        // Both paths call `payoutToCoin`. With a dispenser present, the wait screen is hidden
        // first, and `payoutToCoin` then shows it again.
        if (dispancer != null) {

            context.showWait(null);
            payoutToCoin();

        } else {
            payoutToCoin();
        }


    }

    /**
     * Without a hopper, change goes to a PIN card even when the dispenser exists. With a hopper,
     * the call only starts dispensing, and `LocalHopperListener` continues the flow.
     */
    private void payoutToCoin() {

        waitScreen.setText(B.get("Module.payout.cash.wait", environment.getLocale()));

        context.showWait(waitScreen);

        if (hopper != null) {

            try {

                log.info("Payout by hopper");

                // The amount asked for is the expected change minus cash already recorded on the
                // pack; income is passed along as well.
                hopper.payout(new PayoutOperation(sr.getChange().sub(pack.getChange().getCashSum()).getBasicSum(),
                        sr.getIncome().getBasicSum(), new LocalHopperListener()));

            } catch (Exception ex) {

                // If starting the payout throws, the wait screen must be hidden here, since no
                // listener callback will do it, and the change goes to a PIN card instead.
                log.error("Error on", ex);

                context.showWait(null);

                payoutToPin();

            }


        } else {
            payoutToPin();

        }
    }

    /**
     * Returns false if the first payment holds no phone number. If the provider and mobile service
     * are found it returns true, unless the commission check below rejects it. If either is
     * missing it returns `toSave`, so mobile stays offered only when TO_SAVE, the fallback used by
     * `payoutToMobile`, is also in the service mask.
     */
    private boolean isToMobileEnable(boolean toSave) {
        InputElement chnum = null;
        Service changesrv = null;
        MenuItem mi = null;
        Object objchnum = pack.getPayments().get(0).getData().get(environment.getChangeNumber());
        if (objchnum != null && (objchnum instanceof InputElement)) {
            chnum = (InputElement) objchnum;
            Integer idprov = FederalNumberValidator.getInstance().getProvider(chnum.getValue());
            if (idprov != null) {
                final MobileSearchVisitor visitor = new MobileSearchVisitor(idprov);
                MenuUtils.processMenu(visitor);
                if (visitor.getMenuItem() != null) {
                    mi = visitor.getMenuItem();
                    changesrv = visitor.getMenuItem().getService();
                }
            }

            // The local `sr` declared inside this block shadows the field, so the commission
            // result does not change the pack's sum result.
            if (idprov != null && changesrv != null) {
                // Если настроен режим использования комиссии - проверить, что после взвешивания на сдачу можно будет получить    
                if (AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm", false)) {
                    // Commission is computed on the full change, paid in as cash, using the menu
                    // item's commission and the service's minimum commission, commission and
                    // maximum sum.
                    Keeper keeper = new Keeper();
                    keeper.addPayback(pack.getSumResult().getChange());
                    //Подсчет комиссии с проверкой лимитов
                    final SumResult sr = CommissionCalculator.calculate(
                            keeper.getSum(),
                            keeper,
                            mi.getCommission(),
                            changesrv.getMinComm(),
                            changesrv.getCommission(),
                            null,
                            changesrv.getMaxSum(),
                            null,
                            new Date(),
                            "CASH",
                            mi.isIgnoreMinMaxCommission(), pack.getProviderFee(),
                            false);

                    // Если сумма комиссии превысила лимиты службы - не предлагаем включать в список сдачи
                    if (!sr.getOut().isEmpty() && !sr.getChange().isEmpty()) {
                        // Mobile is refused only when the result has both a non-empty out sum and
                        // a non-empty change.
                        return false;
                    }

                }

                return true;
            } else {

                return toSave;

            }
        } else {

            return false;

        }
    }

    /**
     * Callbacks from the hopper for the operation started in `payoutToCoin`; each ending callback
     * hides the wait screen and passes control to processing.
     */
    private class LocalHopperListener extends DispenseAdapter {

        @Override
        public void onProcess(int sumDispensed) {

            log.info("Sum dispensed: " + sumDispensed);

            waitScreen.setText(MessageFormat.format(B.get("Module.payout.cash.process", environment.getLocale()), new Sum(
                    sumDispensed)));

        }

        /**
         * The pack's change becomes the coins actually dispensed. Any shortfall goes to a cash
         * back card; for example, an expected 50 with 40 dispensed gives a card for 10.
         */
        @Override
        public void onResult(Keeper keeper) {

            log.info("Finish: " + keeper);
            log.info("Expected payout: " + pack.getSumResult().getChange() + ", obtained=" + keeper.getSum());

            context.showWait(null);

            pack.setChange(keeper);
            if (pack.getSumResult().getChange().compareTo(keeper.getSum()) > 0) {
                Sum rest = pack.getSumResult().getChange().sub(keeper.getSum());
                log.info("Failed to give full payout, rest=" + rest);
                pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), rest));
            }
            // The dispensed coins are added to the current Z-report snapshot, and the session is
            // flushed before processing continues, so both are saved first.
            ServiceZReportStorage.getInstance().getCurrentSnapshot().mulZCashSum(keeper);
            Session.getInstance().flush();
            environment.getProcessingModule().process(environment);
        }

        /**
         * On a dispense failure the full expected change goes to a PIN card, not only the part not
         * yet given, and the pack is flagged with a dispense error.
         */
        @Override
        public void onError() {

            context.showWait(null);

            log.info("Error on dispens");

            log.info("Payout to cash back card");

            pack.setPaybackType(1);
            setPaybackTypeInCorrectPack(1);
            pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), pack.getSumResult().getChange()));
            pack.setChangeDispenseError(true);



            environment.getProcessingModule().process(environment);

        }

    }

    /**
     * Builds a `Keeper` from a denomination-to-count map, finding each cash unit by the
     * denomination's currency and nominal. A null map gives an empty `Keeper`.
     */
    private static Keeper convert(Map<Denomination, Integer> map) {

        Keeper result = new Keeper();

        if (map != null) {

            for (Map.Entry<Denomination, Integer> c : map.entrySet()) {
                result.addCash(CashFactory.getInstance(c.getKey().getCurrency()).getCashUnitByNominal(new Sum(c.getKey().getNominal())), c.getValue());
            }
        }

        return result;
    }

    /**
     * Copies the payback type into the session's correct pack when one exists, so it matches the
     * main pack; otherwise does nothing.
     */
    private void setPaybackTypeInCorrectPack(int paybackType) {
        if (Session.getInstance().getCorrectPack() != null) {
            log.info("Set in Correct Pack paybackType=" + paybackType);
            Session.getInstance().getCorrectPack().setPaybackType(paybackType);


        }
    }
}
