/*
 * Decides how a payment's change is returned: skipped when there is none, deferred until after
 * processing, paid out as cash by the hopper, sent to a mobile number, sent to a service, saved,
 * or put on a PIN cash-back card. _startPayout takes the session pack and its SumResult and
 * narrows the service's change-type bit mask by hardware and mobile availability. If at most one
 * counted option is left it acts on it at once; otherwise it shows a selector screen whose
 * listener applies the same dispatch. Each path sets the pack's payback type and data, then hands
 * control to the environment's processing module. The environment, pack and sr fields are set only
 * in _startPayout and are read by every later method and both listeners, so _startPayout must run
 * first.
 */
package ru.torteza.module.payout;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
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
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.hdw.dev.cashdisp.CashDispenser;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.PinCodeGenerator;

/**
 * Payout dispatcher module version v2
 */
public class PayoutModuleDispatcherV2 extends BasePayoutModule {

    /**
     * Type names used in the comma list built by getTypes and mapped back to mask bits by
     * getTypeId: CASH=4, PIN=1, SERVICE=2, TO_SAVE=0x10, MOBILE=8.
     */
    public static final String CASH = "CASH";
    public static final String PIN = "PIN";
    public static final String SERVICE = "SERVICE";
    public static final String TO_SAVE = "TO_SAVE";
    public static final String MOBILE = "MOBILE";
    /**
     * Data key under which the selector screen returns the chosen element; its value is the
     * numeric type id as a string.
     */
    private static final String PAYOUT_TYPE = "#payoutType";
    private static final String PAYOUT_SCREEN_TYPE = "cashback-selector";
    /**
     * Boolean setting (default false); when true, change for a cancelled, non-deferred pack goes
     * straight to a PIN card.
     */
    private static final String NO_CASH_ON_CANCEL_KEY = "Module.payout.no-cash-oncancel";
    private final Logger log = Logger.getLogger("pay");
    /**
     * One wait screen is reused for the whole payout; payoutToCash, payoutToCoin and
     * LocalHopperListener.onProcess change its text.
     */
    private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    /**
     * Either device reference may be null; the cash option is removed or skipped when both are
     * null.
     */
    private final IHopper hopper = Hopper.getDefaultHopper();
    private final CashDispenser dispancer = Cdm.getInstance();
    private Environment environment;
    private Pack pack;
    private SumResult sr;

    public PayoutModuleDispatcherV2(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startPayout(Environment environment) {
        // These three fields carry state into every payout method and listener callback.
        this.environment = environment;
        pack = Session.getInstance().getPack();
        sr = pack.getSumResult();
        // With no change there is nothing to return, so an empty Keeper is stored and processing
        // continues at once.
        if (sr.getChange() == null || sr.getChange().isEmpty()) {
            skipPayout("Payment has no change, process payment", new Keeper());
            return;
        }
        if (ModuleHelper.isDeferredPayout(pack)) {
            // Payback type 4 marks a deferred payout; the change is put in the Keeper as payback
            // and is paid later, after processing.
            pack.setPaybackType(4);
            log.info("Payout amount: " + sr.getChange());
            Keeper keeper = new Keeper();
            keeper.addPayback(pack.getSumResult().getChange());
            skipPayout("Payout will be made after payment processing", keeper);
        } else {//payout
            log.info("Payout amount: " + sr.getChange());
            Keeper keeper = new Keeper();
            keeper.addPayback(pack.getSumResult().getChange());
            // Change is stored as payback before any branch; payoutToCash later replaces it with
            // an empty Keeper.
            pack.setChange(keeper);
            // The type-4 check keeps deferred packs out of this forced PIN-card path.
            if (AppDefaults.getInstance().getBooleanProperty(NO_CASH_ON_CANCEL_KEY, false)
                    && pack.isCancel()
                    && pack.getPaybackType() != 4) {
                payoutToPin();
            } //payout
            else {
                Service srv = pack.getService();
                // Change mask bits: 1 PIN, 2 SERVICE, 4 CASH, 8 MOBILE, 0x10 TO_SAVE.
                int cm = srv.getChangeType();
                // Проверка сервиса на возможность сдачи на купюры коиеки
                if ((hopper == null) && (dispancer == null)) {
                    log.error("Hopper or dispancer is not found. Remove cash change.");
                    // Clears the CASH bit in the local copy only; the service's own mask is left
                    // as is, which is why old and new masks are both logged.
                    cm = cm & (~4);
                    log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
                }
                // MOBILE stays only if the number resolves to a provider and service; when it does
                // not, isToMobileEnable returns the TO_SAVE bit, so mobile remains offered if
                // saving is allowed.
                if (((cm & 8) > 0) && (!isToMobileEnable(((cm & 0x10) > 0)))) {
                    log.error("Remove TO_MOBILE change.");
                    cm = cm & (~8);
                    log.info("Old mask: " + BU.toHex(srv.getChangeType()) + ", new mask: " + BU.toHex(cm));
                }
                // Counts only bits 1, 2, 4 and 8, so TO_SAVE does not raise the count: mask 0x14
                // (CASH and TO_SAVE) gives 1 and takes the direct path, where CASH wins.
                int cnt = getChangeVarCount(cm);
                log.info("Change types count: " + cnt);
                log.info("Avaliable types: " + getTypes(cm));
                //количество вариантов сдачи если 1 то переходм к обработке
                if (cnt <= 1) {

                    // Single-option priority is service, mobile, cash (needs a device), save, then
                    // PIN as the final fallback, including a mask of 0.
                    if ((cm & 2) > 0) {
                        payoutToService();
                    } //перевод на мобильный
                    else if ((cm & 8) > 0) {
                        payoutToMobile();
                    } else if (((cm & 4) > 0) && (hopper != null || dispancer != null)) {
                        payoutToCash();
                    } else if ((cm & 0x10) > 0) {
                        payoutToSave();
                    } else {
                        payoutToPin();
                    }
                } //если >=2 запускаем экран выбора
                else if (cnt >= 2) {
                    // Title shows the change rounded, built from the localized
                    // Module.payout.select pattern.
                    final String message = MessageFormat.format(B.get("Module.payout.select", environment.getLocale()),
                            SumFormatter.formatRound(sr.getChange().getBasicSum()));
                    // With a count of 2 or more getTypes is never empty, so this list never holds
                    // the PIN* default.
                    String[] cmList = getTypes(cm).split(",");
                    List<SelectorItem> items = new LinkedList<SelectorItem>();

                    for (int i = 0; i < cmList.length; i++) {

                        // Each item's label comes from Module.payout.type.<id> and its value is
                        // the id, which LocalSelectListener parses back into a mask bit.
                        SelectorItem si = new SelectorItem(
                                B.get("Module.payout.type." + getTypeId(cmList[i]), environment.getLocale()),
                                ("" + getTypeId(cmList[i])));
                        items.add(si);
                    }
                    SelectorField sf = new SelectorField();
                    sf.setStore(new StaticStore(items));
                    List<IdentityField> fields = new LinkedList<IdentityField>();
                    fields.add(sf);
                    final ScreenDescription sd = new ScreenDescription(PAYOUT_SCREEN_TYPE);
                    sd.setTitle(message);
                    sd.setDecor("");
                    sd.setSequence(new FieldSequence(fields));
                    sd.setButtons(InitModuleHelper.createKeyMap());
                    CommonScreen cbScreen = CommonScreenStore.getScreen(sd.getType());
                    try {
                        // On InitException the error is only logged; no screen is shown and
                        // processing is not called.
                        cbScreen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap()));
                        cbScreen.setListener(new LocalSelectListener());
                        context.showScreen(new ContentScreenAdapter(cbScreen));
                    } catch (InitException ex) {
                        log.info(ex, ex);
                    }
                }
            }
        }
    }

    /**
     * Shared exit for paths that return no change now: stores the given Keeper as the pack's
     * change and moves on to processing.
     */
    private void skipPayout(String text, Keeper change) {
        log.info(text);
        pack.setChange(change);
        environment.getProcessingModule().process(environment);
    }

    /**
     * Tests bits 0 to 3 only; e.g. mask 0x0D (PIN, CASH, MOBILE) counts 3, while 0x10 alone counts
     * 0.
     */
    private int getChangeVarCount(int mask) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((mask & (1 << i)) > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a comma list in the fixed order CASH, PIN, SERVICE, TO_SAVE, MOBILE, which is also
     * the order of selector items; e.g. mask 0x0E gives "CASH,SERVICE,MOBILE".
     */
    private String getTypes(int mask) {
        StringBuilder sb = new StringBuilder();

        if ((mask & 4) > 0) {
            sb.append(CASH + ",");
        }

        if ((mask & 1) > 0) {
            sb.append(PIN + ",");
        }
        if ((mask & 2) > 0) {
            sb.append(SERVICE + ",");
        }
        if ((mask & 0x10) > 0) {
            sb.append(TO_SAVE + ",");
        }
        if ((mask & 8) > 0) {
            sb.append(MOBILE + ",");
        }
        String res = sb.toString();
        if (res.isEmpty()) {
            res = PIN + "*";//выставляем PIN по умочанию
        } else {
            // Drops the trailing comma left by the last appended type.
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * Inverse of getTypes: an unknown name, including "PIN*", gives 0, which the selector dispatch
     * treats as PIN.
     */
    private int getTypeId(String type) {
        if (CASH.equals(type)) {
            return 4;
        } else if (PIN.equals(type)) {
            return 1;
        } else if (SERVICE.equals(type)) {
            return 2;
        } else if (TO_SAVE.equals(type)) {
            return 16;
        } else if (MOBILE.equals(type)) {
            return 8;
        }
        return 0;
    }

    /**
     * Payback type 1: a generated PIN code and the full change are put on a cash-back card, then
     * processing runs.
     */
    private void payoutToPin() {
        log.info("Payout to cash back card");
        log.info("Need's to make payback");
        pack.setPaybackType(1);
        pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), pack.getSumResult().getChange()));
        environment.getProcessingModule().process(environment);
    }

    /**
     * Payback type 5; the change stays in the pack as set earlier and processing handles the save.
     */
    private void payoutToSave() {
        log.info("Payout to save service");
        log.info("Need's to make payback");
        pack.setPaybackType(5);
        environment.getProcessingModule().process(environment);
    }

    /**
     * Payback type 3; the target service is left to processing, which reads the pack's service.
     */
    private void payoutToService() {
        log.info("Payout to service");
        pack.setPaybackType(3);
        environment.getProcessingModule().process(environment);
    }

    private void payoutToMobile() {
        log.info("Payout to mobile");
        InputElement chnum = null;
        Service changesrv = null;

        Integer idprov = null;
        // The change number is read from the first payment's data under the environment's
        // change-number key; any value that is not an InputElement counts as absent.
        Object objchnum = pack.getPayments().get(0).getData().get(environment.getChangeNumber());
        if (objchnum != null && (objchnum instanceof InputElement)) {
            chnum = (InputElement) objchnum;
        }
        if (chnum != null) {
            idprov = FederalNumberValidator.getInstance().getProvider(chnum.getValue());
        }
        if (idprov != null) {
            // Searches the menu for the item matching the provider id; that item's service
            // receives the transfer.
            MobileSearchVisitor visitor = new MobileSearchVisitor(idprov);
            MenuUtils.processMenu(visitor);
            if (visitor.getMenuItem() != null) {
                changesrv = visitor.getMenuItem().getService();
            }
        }

        // Fallbacks: no number gives a PIN card; no provider or no service gives save, whether or
        // not the TO_SAVE bit was set. Each problem is also reported once to the notifier.
        if (chnum == null) {
            log.error("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            ProblemNotifier.getDefaultNotifier().notifyProblemOnce("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            payoutToPin();
        } else if (idprov == null) {
            log.error("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            ProblemNotifier.getDefaultNotifier().notifyProblemOnce("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            payoutToSave();
        } else if (changesrv == null) {
            log.error("Can not transfer change to mobile. Service is not found");
            ProblemNotifier.getDefaultNotifier().notifyProblemOnce("Can not transfer change to mobile. Service is not found");
            payoutToSave();
        } else {
            log.info("Need's to make payback");

            // Payback type 6; the number element and the found service are stored so processing
            // can make the transfer.
            pack.setPaybackType(6);

            pack.setPaybackData(chnum);
            pack.setPaybackService(changesrv);

            environment.getProcessingModule().process(environment);
        }

    }

    /**
     * Payback type 2; the change is reset to an empty Keeper so payoutToCoin's cash sum is zero
     * and the hopper is asked for the full change.
     */
    private void payoutToCash() {
        log.info("Payout to cash");
        waitScreen.setText(B.get("Module.payout.cash.wait", environment.getLocale()));
        context.showWait(waitScreen);
        pack.setPaybackType(2);
        pack.setChange(new Keeper());

        // Both branches go to payoutToCoin; the dispenser branch only hides the wait screen first,
        // and payoutToCoin shows it again.
        if (dispancer != null) {
            context.showWait(null);
            payoutToCoin();
        } else {
            payoutToCoin();
        }

    }

    private void payoutToCoin() {
        waitScreen.setText(B.get("Module.payout.cash.wait", environment.getLocale()));
        context.showWait(waitScreen);
        if (hopper != null) {
            try {
                log.info("Payout by hopper");

                // Amount is the expected change minus cash already recorded in the pack (e.g. 150
                // minus 0 is 150), with the payment income passed along; results arrive later
                // through LocalHopperListener.
                hopper.payout(new PayoutOperation(sr.getChange().sub(pack.getChange().getCashSum()).getBasicSum(), sr.getIncome().getBasicSum(), new LocalHopperListener()));
            } catch (Exception ex) {
                log.error("Error on", ex);
                context.showWait(null);

                // Any exception when starting the hopper hides the wait screen and falls back to a
                // PIN card for the full change.
                payoutToPin();
            }

        } else {
            payoutToPin();
        }
    }

    /**
     * Проверяет, можно ли перевести сдачу на телефон, указанный в платеже. Если оператор или сервис для
     * номера не найден, возвращается значение toSave.
     *
     * @param toSave - возможно ли сохранять сдачу на сейв
     * @return true - если перевод на телефон доступен, иначе false
     */
    private boolean isToMobileEnable(boolean toSave) {
        InputElement chnum = null;
        Service changesrv = null;
        MenuItem mi = null;

        // Uses the same change-number lookup as payoutToMobile, so the option offered matches what
        // payoutToMobile can carry out.
        Object objchnum = pack.getPayments().get(0).getData().get(environment.getChangeNumber());
        if (objchnum != null && (objchnum instanceof InputElement)) {
            chnum = (InputElement) objchnum;
            Integer idprov = FederalNumberValidator.getInstance().getProvider(chnum.getValue());
            if (idprov != null) {
                MobileSearchVisitor visitor = new MobileSearchVisitor(idprov);
                MenuUtils.processMenu(visitor);
                if (visitor.getMenuItem() != null) {
                    mi = visitor.getMenuItem();
                    changesrv = visitor.getMenuItem().getService();
                }
            }

            if ((idprov == null) || (changesrv == null)) {
                return toSave;
            }
            // Необходимо дополнительно проверить минимальную и максимальную суммы перевода + проверить комиссии за перевод
            if (AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm", false)) {
                Keeper keeper = new Keeper();
                keeper.addPayback(pack.getSumResult().getChange());
                SumResult sr = CommissionCalculator.calculate(keeper.getSum(), keeper,
                        mi.getCommission(), changesrv.getMinComm(), changesrv.getCommission(), null,
                        changesrv.getMaxSum(), null, new Date(), CASH,
                        mi.isIgnoreMinMaxCommission(), pack.getProviderFee(), false);
                // Allowed only if the calculation leaves no out sum or no change.
                return sr.getOut().isEmpty() || sr.getChange().isEmpty();
            }

            return true;
        } else {
            // No number in the payment means mobile is never offered, whatever toSave is.
            return false;
        }
    }

    /**
     * Hopper dispense listener
     */
    private class LocalHopperListener extends DispenseAdapter {

        /**
         * Called during dispensing with the running total; it only updates the wait text.
         */
        public void onProcess(int sumDispensed) {
            log.info("Sum dispensed: " + sumDispensed);

            waitScreen.setText(MessageFormat.format(B.get("Module.payout.cash.process",
                    environment.getLocale()), new Sum(sumDispensed)));
        }

        public void onResult(Keeper keeper) {

            log.info("Finish: " + keeper);
            log.info("Expected payout: " + pack.getSumResult().getChange() + ", obtained=" + keeper.getSum());
            context.showWait(null);
            // The Keeper actually dispensed replaces the pack's change, so processing sees real
            // cash out.
            pack.setChange(keeper);
            // A shortfall goes on a PIN card: expected change 100 and dispensed 70 gives a card
            // for 30.
            if (pack.getSumResult().getChange().compareTo(keeper.getSum()) > 0) {
                Sum rest = pack.getSumResult().getChange().sub(keeper.getSum());
                log.info("Failed to give full payout, rest=" + rest);

                pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), rest));
            }
            // Records the dispensed cash in the current Z-report snapshot and flushes the session
            // before processing continues.
            ServiceZReportStorage.getInstance().getCurrentSnapshot().mulZCashSum(keeper);
            Session.getInstance().flush();
            environment.getProcessingModule().process(environment);
        }

        /**
         * On a dispense error the whole change goes to a PIN card, whatever was dispensed, and the
         * pack is flagged with a dispense error.
         */
        public void onError() {
            context.showWait(null);
            log.info("Error on dispens");
            log.info("Payout to cash back card");
            pack.setPaybackType(1);
            pack.setCbc(new CashBackCard(PinCodeGenerator.generate(), pack.getSumResult().getChange()));
            pack.setChangeDispenseError(true);
            environment.getProcessingModule().process(environment);
        }
    }

     /**
      * Turns denomination counts into a Keeper, each denomination's currency and nominal looked up
      * through CashFactory; a null map gives an empty Keeper.
      */
     private static Keeper convert(Map<Denomination, Integer> map) {
         Keeper result = new Keeper();
         if (map != null) {
             for (Map.Entry<Denomination, Integer> c : map.entrySet()) {
                 result.addCash(CashFactory.getInstance(c.getKey().getCurrency())
                         .getCashUnitByNominal(new Sum(c.getKey().getNominal())), c.getValue());

            }
         }
         return result;
     }

    /**
     * Handles the selector screen; only a next action dispatches, and other actions are just
     * logged.
     */
    private class LocalSelectListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {

            log.info("Cashback selector data: " + data.toString());
            log.info("Cashback selector action: " + action);

            if (ActionType.isNext(action)) {
                InputElement ie = (InputElement) data.get(PAYOUT_TYPE);
                log.info("User make choise " + ie.getValueTitle());
                // Value is one type id from getTypeId, so at most one bit is set; checks follow
                // the same priority as the single-option path in _startPayout.
                int i = Integer.parseInt(ie.getValue());
                if ((i & 2) > 0) {
                    payoutToService();
                } //перевод на телефон
                else if ((i & 8) > 0) {
                    payoutToMobile();
                } else if (((i & 4) > 0)
                        && (hopper != null || dispancer != null)) {
                    payoutToCash();
                } else if ((i & 0x10) > 0) {
                    payoutToSave();
                } else {
                    payoutToPin();
                }
            }
        }
    }
}
