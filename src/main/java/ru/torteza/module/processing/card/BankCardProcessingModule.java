/*
 * Runs the card deposit step of a pack, then hands the pack on to the parent processing.
 * `_process` stores the environment and creates a GUI listener, then calls `startBankOperation`,
 * which picks a pending cash-require listener from the shared `CardModuleStore`. It passes that
 * listener the out and commission sums, after registering a matching deposit result handler. The
 * card or bank result handler writes card and operation details into the first payment's data and
 * arms the GUI listener's one-shot closed callback. That callback runs the parent processing,
 * cancelling the pack first on failures. The GUI listener's `onCashRequire` can store a new
 * listener and re-enter `startBankOperation`.
 */
package ru.torteza.module.processing.card;

import i18n.B;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public class BankCardProcessingModule extends ObsoleteProcessingModule {

    public BankCardProcessingModule(final ApplicationContext context) {
        super(context);
    }

    /**
     * Created anew on each `_process` call; it receives card-session events, and its closed
     * callback decides how the pack continues once the session ends.
     */
    private LocalGuiListener guiListener;
    /**
     * Kept for `fillCardInfo`, which falls back to the point id from it when the card reports no
     * terminal.
     */
    private Environment env;

    @Override
    protected void _process(final Environment env) {
        this.env = env;
    	// Must exist before `startBankOperation`, which installs it on the events proxy and may
    	// arm its closed callback in the exception path.
    	guiListener = new LocalGuiListener(context, env);

        // пакет должен быть тут
        PackUtility.printPack("BankCard pack", Session.getInstance().getPack());

        startBankOperation();

    }

    /**
     * Chooses who continues the pack. It may notify a pending listener and wait for a result
     * callback, cancel the pack, or run parent processing directly. It is also re-entered from
     * `LocalGuiListener.onCashRequire` after that method stores a new listener.
     */
    private void startBankOperation() {
        final CardModuleStore cardModuleStore = CardModuleStore.getInstance();
        try {
            // Both listeners are read up front; if both are set, the card listener wins and the
            // bank one stays stored.
            CashRequireListener cashRequireListener = cardModuleStore.getCashRequireListener();
            CashRequireListener bankCashRequireListener = cardModuleStore.getBankCashRequireListener();
            log.info("startBankOperation: cashRequireListener = " + cashRequireListener);
            log.info("startBankOperation: bankCashRequireListener = " + bankCashRequireListener);

            cardModuleStore.getEventsProxy().setListener(guiListener);
            Pack pack = Session.getInstance().getPack();
            // Only a pack that is not cancelled and has payment type 0 goes through the deposit;
            // any other pack skips to the else branch.
            if (!pack.isCancel() && pack.getPaymentType() == 0) {
                // Basic sums are passed on unchanged; for example, out 1000 and commission 30
                // become `new FinanceOperation(1000, 30)`.
                int out = pack.getSumResult().getOut().getBasicSum();
                int comm = pack.getSumResult().getCommission().getBasicSum();
                // Запускаем деньги на карту
            if (cashRequireListener != null) {
                    // The result handler is put on the deposit proxy before the listener is
                    // invoked, so the outcome reported through that proxy reaches
                    // `LocalDepositResult`.
                    cardModuleStore.getDepositProxy().setListener(new LocalDepositResult(env));
                    FinanceOperation operation = new FinanceOperation(out, comm);
                    log.info("Invoke CashRequireListener with " + operation);
                    cashRequireListener.onResult(operation);
                    // Cleared after use so a later call to `startBankOperation` does not notify
                    // the same listener twice.
                    cardModuleStore.setCashRequireListener(null);

                } else if (bankCashRequireListener != null) {
                    cardModuleStore.getBankDepositProxy().setListener(new LocalBankDepositResult(env));
                    FinanceOperation operation = new FinanceOperation(out, comm);
                    log.info("Invoke BankCashRequireListener with " + operation);
                    bankCashRequireListener.onResult(operation);
                    cardModuleStore.setBankCashRequireListener(null);
                } else {
                    // With no listener to notify, no result callback will come, so the pack is
                    // cancelled and parent processing runs at once.
                    log.error("No result listeners. Cancel pack.");
                    ModuleHelper.cancelPack(Session.getInstance().getPack());
                    realProcess(env);
                }
            } else {
                // Here parent processing runs first; only after it returns are both stored
                // listeners cleared and the session closed with `true`.
                log.info("No need to process payment in bank");
                realProcess(env);
                cardModuleStore.clearCashRequireListener();
                cardModuleStore.clearBankCashRequireListener();
                cardModuleStore.closeSessionSafe(true);
            }
        } catch (Exception ex) {
            // On any exception, parent processing is not run here. It is deferred to the GUI
            // listener's closed callback, which cancels the pack first, and then the stored
            // listeners are cleared and the session closed.
            log.error(ex, ex);
            ProblemNotifier.notifyProblem("Error in BankCardProcessingModule: " + ex.getMessage());
            guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    ModuleHelper.cancelPack(Session.getInstance().getPack());
                    realProcess(env);
                }
            });

            cardModuleStore.clearCashRequireListener();
            cardModuleStore.clearBankCashRequireListener();
            cardModuleStore.closeSessionSafe(true);
        }
    }

    /**
     * Lets the inner classes and their anonymous `Runnable`s reach this module's parent
     * `_process`; inside them, `super` would refer to their own superclasses.
     */
    private void realProcess(Environment env) {
        super._process(env);
    }

    /**
     * Used on the error path to record what the card reported: a cashless flag, the PAN, the PAN's
     * SHA-1 as hex, a fixed `curr` value and the terminal. Each entry replaces any value already
     * stored under the same key.
     */
    private void fillCardInfo(Map<String, Object> data, CardInfo ci, Locale locale) {
        InputElement cashless = new InputElement("is-cashless", B.get("Module.card.cashless", locale, "Безналичная оплата "), "true");

        InputElement pan = new InputElement("account-client", B.get("Module.card.pan", locale, "PAN"), ci.getPan());
        InputElement hash = new InputElement("hash-pan", B.get("Module.card.hash", locale, "hash-pan"), BU.toHexString(ci.getPanHash().getSha1()));
        InputElement curr = new InputElement("curr", "", "810");
        // Example: a card terminal of "" with point id 42 gives terminal "42"; a non-empty card
        // terminal is used as is.
        String terminalId = ci.getTerminal().isEmpty() ? String.valueOf(env.getPoint().getId()) : ci.getTerminal();
        InputElement terminal = new InputElement("terminal", B.get("Module.card.cardinfo.terminal", locale), terminalId);

        data.put("is-cashless", cashless);
        data.put("account-client", pan);
        data.put("hash-pan", hash);
        data.put("terminal", terminal);
        data.put("curr", curr);

    }

    /**
     * Used on the success path to record operation details. `auth` and `rrn` are added only when
     * present, while `curr`, `merchant`, `stan`, `terminal` and `hash-pan` are always written. The
     * acquirer fee is added only when the result carries one.
     */
    private void fillCardInfo(Map<String, Object> data, OperationDepositResult t, CardInfo ci, Locale locale) {

        log.info("OperationDepositResult: " + t);
        if (t.getAuthIdentResponse() != null)
            data.put("auth", new InputElement("auth", B.get("Module.card.cardinfo.auth", locale), t.getAuthIdentResponse()));
        if (t.getRrn() != null)
            data.put("rrn", new InputElement("rrn", B.get("Module.card.cardinfo.rrn", locale), t.getRrn()));

        // A missing currency gives an empty code. The title is then looked up under
        // `Module.card.currency.code.` followed by the code, with the code itself as the fallback
        // text.
        String currencyCode = t.getCurrency() == null ? "" : t.getCurrency().getDigitCode();
        InputElement curr = new InputElement("curr",
                B.get("Module.card.account.currency", locale),
                B.get("Module.card.currency.code." + currencyCode, locale, currencyCode));
        InputElement merchant = new InputElement("merchant", B.get("Module.card.cardinfo.merchant", locale), t.getMerchant());
        InputElement stan = new InputElement("stan", B.get("Module.card.cardinfo.stan", locale), t.getStan());
        InputElement terminal = new InputElement("terminal", B.get("Module.card.cardinfo.terminal", locale), t.getTerminal());

        data.put("curr", curr);
        data.put("merchant", merchant);
        data.put("stan", stan);
        data.put("terminal", terminal);

        if (t.getAcquireFee() != null) {
            String feeCurrencyCode = t.getAcquireFee().getCurrency() == null ? "" : t.getAcquireFee().getCurrency().getDigitCode();
            // The fee value is shown as the formatted sum, a space, and the localized currency
            // name, for example "<formatted value> <currency name>".
            data.put("acquireFee", new InputElement("acquireFee", B.get("Module.card.deposit.fee.title", locale), SumFormatter.format(t.getAcquireFee().getValue())
                    + " " + B.get("Module.card.currency.code." + feeCurrencyCode, locale, feeCurrencyCode)));
        }

        if (ci.getPan() != null) {
            InputElement id = (InputElement) data.get("id1");
            String title = B.get("Module.card.pan", locale, "PAN");
            // The PAN takes `id1` when that slot is empty or already holds a PAN-titled element.
            // The account number is added alongside it when known. If `id1` holds an element with
            // another title, that element is kept and the PAN goes under `pan` instead.
            if (id == null || title.equals(id.getKeyTitle())) {
                data.put("id1", new InputElement("id1", title, ci.getPan()));
                if (ci.getAccountInfo() != null && ci.getAccountInfo().getNumber() != null)
                    data.put("account", new InputElement("account", B.get("Module.card.account", locale), ci.getAccountInfo().getNumber()));
            } else
                data.put("pan", new InputElement("pan", title, ci.getPan()));
        }
        log.info("!hash-pan " + BU.toHexString(ci.getPanHash().getSha1()));
        InputElement ieHash = new InputElement("hash-pan", B.get("Module.card.hash", locale, "hash-pan"), BU.toHexString(ci.getPanHash().getSha1()));
        data.put("hash-pan", ieHash);

    }


    /**
     * Receives the outcome of a card-module deposit started from `startBankOperation`. On success
     * or a final error it arms the closed callback and closes the session; on a wrong PIN it
     * retries the deposit.
     */
    private class LocalDepositResult implements CardModuleResultListener<OperationDepositResult> {

    	private final Environment env;

    	public LocalDepositResult(Environment env) {
    		this.env = env;
    	}

		/**
		 * Card data events are ignored in this flow.
		 */
		public void onCardData(CardData cd) {
		}

		public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            log.info(">>>onError " + cme +", " + message + " CardInfo: " + cardInfo);
            // Card details are recorded even on failure when the module supplies them, so the
            // payment data still carries PAN and terminal.
            if (cardInfo != null) {
                Map<String, Object> data = (Session.getInstance().getPack().getPayments().get(0)).getData();
                fillCardInfo(data, cardInfo, env.getLocale());
            }
            UserAction.getInstance().update();
            // Every deposit error is reported to the server as a warning event before any dialog
            // is shown.
            context.getServerConnector().sendEvent(new Event(EventType.Warning, "CardPaymentError(initiator=" + cme+ ", " + message + ")"));
            final CardModule cm = CardModuleStore.getInstance().getCurrentSession();
            // A wrong PIN with a live session does not end the operation. After the dialog closes,
            // `deposit` is called again through the same deposit proxy, which still has this
            // handler. The early return leaves the closed callback unarmed, so the pack is not
            // cancelled.
            if (cme == CardModuleError.ERROR_WRONG_PIN && cm != null) {
            	log.info("Wrong pin, show dialog");

                context.showWait(null);

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        B.get("Provider.card.pin-wrong", env.getLocale()),
                        20,
                        DC.cases(8),
                        UserCase.Ok
                );
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");

                        cm.deposit(CardModuleStore.getInstance().getDepositProxy());

                        log.info("Done");
                    }
                });
                context.showDialog(dialog);

            	return;
            }

            String mess;
            // Message choice: a user cancel uses `error1`; a null or empty message uses `error2`;
            // otherwise `error3` is formatted with the message localized as a key, falling back to
            // the raw text.
            if (cme == CardModuleError.ERROR_USER_CANCEL) {
                mess = B.get("Provider.card.topup.error1", env.getLocale());
            } else {
                context.showWait(null);
                if (message == null || message.isEmpty()) {
                    mess = B.get("Provider.card.topup.error2", env.getLocale());
                } else {
                    mess = MessageFormat.format(B.get("Provider.card.topup.error3", env.getLocale()), B.get(message, env.getLocale(), message));
                }
            }
            log.info("Ask about action");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    mess,
                    20,
                    DC.cases(8, env.getLocale(), new Object[0]),
                    UserCase.Ok);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    log.info("User make choise "+userCase);
                    // Once the user closes the dialog, the cancel-and-continue callback is armed
                    // before the session is closed with `false` and `reverse` is called.
                    guiListener.setClosedListener(new Runnable() {
                        @Override
                        public void run() {
                            ModuleHelper.cancelPack(Session.getInstance().getPack());
                            realProcess(env);
                        }
                    });
                    CardModuleStore.getInstance().closeSessionSafe(false);
                    CardModuleStore.getInstance().reverse();
                }
            });
            dialog.show(context.getShell());


        }

		/**
		 * Success path: details go into the first payment's data, and parent processing runs
		 * without cancelling, once the GUI listener reports the session closed.
		 */
		public void onResult(OperationDepositResult t, CardInfo ci) {
            Map<String, Object> data = (Session.getInstance().getPack().getPayments().get(0)).getData();

            fillCardInfo(data, t, ci, env.getLocale());

            log.info("LocalDepositResult.onResult.t = " + t);
            log.info("LocalDepositResult.onResult.ci = " + ci);

            guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    realProcess(env);
                }
            });
            CardModuleStore.getInstance().closeSessionSafe(true);


		}
    }

    /**
     * Same flow as `LocalDepositResult` for the bank module. Errors carry no card info, have no
     * wrong-PIN retry, and their message is inserted into `error3` as is rather than looked up as
     * a key.
     */
    private class LocalBankDepositResult implements BankModuleResultListener<OperationDepositResult> {

        private final Environment env;

        public LocalBankDepositResult(Environment env) {
            this.env = env;
        }

        public void onError(BankModuleError cme, String message) {
            log.info(">>>onError " + cme +", "+message);
            UserAction.getInstance().update();
            context.getServerConnector().sendEvent(new Event(EventType.Warning, "CardPaymentError(initiator=" + cme+ ", "+message+")"));

            String mess;
            if (cme == BankModuleError.ERROR_USER_CANCEL) {
                mess = B.get("Provider.card.topup.error1", env.getLocale());
            } else {
                context.showWait(null);
                if (message == null || message.isEmpty()) {
                    mess = B.get("Provider.card.topup.error2", env.getLocale());
                } else {
                    mess = MessageFormat.format(B.get("Provider.card.topup.error3", env.getLocale()), message);
                }
            }
            log.info("Ask about action");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    mess,
                    20,
                    DC.cases(8, env.getLocale(), new Object[0]),
                    UserCase.Ok);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    log.info("User make choise "+userCase);
                    guiListener.setClosedListener(new Runnable() {
                        @Override
                        public void run() {
                            ModuleHelper.cancelPack(Session.getInstance().getPack());
                            realProcess(env);
                        }
                    });
                    CardModuleStore.getInstance().closeSessionSafe(false);
                    CardModuleStore.getInstance().reverse();
                }
            });
            dialog.show(context.getShell());
        }

        /**
         * Success path mirrors `LocalDepositResult.onResult`: fill the first payment's data, arm
         * plain parent processing, and close the session with `true`.
         */
        public void onResult(OperationDepositResult t, CardInfo ci) {
            Map<String, Object> data = (Session.getInstance().getPack().getPayments().get(0)).getData();

            fillCardInfo(data, t, ci, env.getLocale());

            log.info("LocalBankDepositResult.onResult.t = "+t);
            log.info("LocalBankDepositResult.onResult.ci = "+ci);

            guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    realProcess(env);
                }
            });
            CardModuleStore.getInstance().closeSessionSafe(true);
        }
    }

    /**
     * Session GUI listener for this module. It adds the one-shot closed callback and the restart
     * of the deposit when cash is requested.
     */
    private class LocalGuiListener extends UniversalGuiListener {

        /**
         * Armed by the result and error paths; it decides whether the pack is cancelled before
         * parent processing runs.
         */
        private Runnable closedListener;

        public LocalGuiListener(ApplicationContext context, final Environment env) {
            super(context, env, log);
        }

        public void setClosedListener(Runnable closedListener) {
            this.closedListener = closedListener;
        }

        // Runs the pending closed listener once
        @Override
        public synchronized void _onClosed() {
            // Reading into a local and clearing after `run` makes a repeated close do nothing, so
            // parent processing is not started twice.
            Runnable r = closedListener;
            if (r != null) {
                r.run();
                closedListener = null;
            }
        }

        /**
         * The requesting listener is stored as the card listener, and `startBankOperation` is
         * re-entered, where it now takes the card branch and sends the sums.
         */
        public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
            log.info("BankCardProcessingModule.LocalGuiListener.onCashRequire");
            context.showWait(null);
            CardModuleStore.getInstance().setCashRequireListener(cl);
            startBankOperation();
        }
    }

}
