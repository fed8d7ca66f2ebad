/*
 * Completes a card-to-card transfer that has already run and sends it to processing. _startPayment
 * takes the transfer result, card info and income and outcome sums out of the environment's init
 * data. It records the fee, card and recipient details on the pack's first payment and sets the
 * pack's keeper, sum result, payment tool and cashless data. Processing then starts either at once
 * on the task executor or, through an intent, when the card session reports that it has closed.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.ExitIntent;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.CashlessData;
import ru.torteza.service.comission.SumResult;

/**
 * Процессинг платежей с помощью пластиковой карты.
 */
public class CardTransferPaymentModule extends CardPaymentModule {

    /** Log. */
    private static final Logger log = Logger.getLogger("pay");

    /** Input sum. */
    private Sum sumIncome;

    /** Output sum. */
    private Sum sumOutcome;

    /** Gui lister. */
    private LocalGuiListener guiListener;


    /**
     * Constructor.
     * @param context context
     */
    public CardTransferPaymentModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startPayment(final Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver) {
        // A fresh listener for each payment, registered so that card session events, including
        // close, reach this payment's intent.
        this.guiListener = new LocalGuiListener(this.context, environment, log);

        CardModuleStore cmStore = CardModuleStore.getInstance();
        cmStore.setUserEventInterfaceListener(this.guiListener);

        Pack pack = Session.getInstance().getPack();
        Map<String, Object> initData = environment.getInitData();

        // remove consumes the entries, so a second call with the same init data gets nulls.
        OperationTransferResult result = (OperationTransferResult) initData.remove("TRANSFER_RESUALT");
        CardInfo ci = (CardInfo) initData.remove("CARD_INFO");
        this.sumIncome = (Sum) initData.remove("SUM_INCOME");
        this.sumOutcome = (Sum) initData.remove("SUM_OUTCOME");


        Payment p = pack.getPayments().get(0);
        Amount acquireFee = result.getAcquireFee();
        // A missing or zero fee adds nothing to the payment data.
        if ((acquireFee != null) && (acquireFee.getValue() != 0)) {
            Currency currency = acquireFee.getCurrency();
            // The label joins the formatted fee with a currency text looked up by a key built from
            // the currency. The currency's alpha code, or an empty string when there is no
            // currency, is passed as the extra argument.
            InputElement ieAcquireFee = new InputElement("acquireFee", B.get("Module.card.deposit.fee.title", environment.getLocale()),
                    SumFormatter.format(acquireFee.getValue()) + " " +
                    B.get("Module.card.currency.code." + currency, environment.getLocale(),
                    currency == null ? "" : currency.getAlphaCode()));
            p.getData().put("acquireFee", ieAcquireFee);
        }


        UserAction.getInstance().update();
        this.context.showWait(null);

        // Reuses the pack's keeper when present, so money already in it is kept; the income is
        // added as payback.
        Keeper keeper = new Keeper();
        if (pack.getKeeper() != null) {
            keeper = pack.getKeeper();
        }
        keeper.addPayback(this.sumIncome);

        // The income is counted as cashless in the current Z-report snapshot before processing
        // starts.
        ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashlessSum(this.sumIncome);

        p.setSumOut(this.sumOutcome);
        
        this.fillCardInfo(p.getData(), result, ci, environment.getLocale());
        
        InputElement recipientPan = new InputElement("id1",
                B.get("Module.card.recipient", environment.getLocale(), "recipient-pan"),
                result.getPanRecipient());
        p.getData().put("recipient-pan", recipientPan);

        // Built from the keeper after the payback is added; two values are derived, for example
        // income 1000 and outcome 970 give 30 for income minus outcome.
        pack.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), this.sumOutcome, this.sumOutcome,
                this.sumIncome.sub(this.sumOutcome), keeper.getSum().sub(this.sumIncome), pack.getProviderFee()));
        pack.setKeeper(keeper);
        
        pack.setPaymentTool(ci.isIinCard() ? 2 : 3);
        // The cardholder name falls back to "-", and the point id is turned into text.
        pack.setCashlessData(new CashlessData(
                ci.getPan(),
                ci.getCardholderName() == null ? "-" : ci.getCardholderName(),
                "" + environment.getPoint().getId(),
                "",
                "",
                "",
                result.getRrn(),
                result.getAuthIdentResponse()));
       
        // With card revert on, processing is submitted to the task executor right away, and the
        // card session is not closed on this path.
        if (ModuleHelper.isCardRevert()) {
            this.context.getTaskExecutor().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    environment.getProcessingModule().process(environment);
                    
                    return null;
                }
            });
        } else {
            // Установим интент.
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
            // The intent is set before the session is closed, so that a close callback finds it
            // instead of falling back to exit.
            this.guiListener.setIntent(i);
    
            CardModuleStore.getInstance().closeSessionSafe(true);
        }
    }

    private class LocalGuiListener extends UniversalGuiListener {

        private Intent intent;

        public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        /**
         * Synchronized so that one close at a time reads and clears the intent; it is cleared
         * after it runs, so a later close exits.
         */
        @Override
        public synchronized void _onClosed() {
            Intent i = this.intent;

            if (i == null) {
                i = new ExitIntent(CardTransferPaymentModule.this.context);
            }

            i.process();
            this.intent = null;
        }
    }
}
