/*
 * Runs a card-module request (balance by default, or statement) for the advanced input module and
 * reports results to a CardModuleRequestListener. Callers set operation, listener and
 * needRejectCard, then call run. run reuses the store's current card session or opens one, with
 * LocalGuiListener handling UI events. LocalCardModuleResultListener shows dialogs on errors,
 * retries after a wrong PIN, and on success passes masked PAN, PAN hash, expiry and balance to the
 * listener. cancel aborts a running operation and closes the session. The invokeOperation flag is
 * shared between these paths.
 */
package ru.torteza.module.input.advanced;

import i18n.B;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.input.model.advanced.actions.cardmodule.BalanceOperationResult;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleRequestListener;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleResponseData;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.io.utils.BU;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.DataProvider;
import ru.torteza.module.card.DataProviderAdapter;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ExitDialogListener;

public class CardModuleService {

    private static final Logger log = Logger.getLogger("pay");

    private final ApplicationContext context;
    private final Environment environment;
    private final AdvancedInputModule module;
    private final DataProvider dataProvider;

    private CardOperation operation;
    private CardModuleRequestListener listener;

    private CardModule cm;
    private LocalGuiListener guiListener;

    private boolean needRejectCard;

    /**
     * Volatile because run, dialog callbacks and cancel may touch it from different threads. It
     * marks that an operation is in progress so cancel knows whether cancelOperation applies.
     */
    private volatile boolean invokeOperation;

    public CardModuleService(ApplicationContext context, Environment environment, AdvancedInputModule module) {
        this.context = context;
        this.environment = environment;
        this.module = module;
        // The data provider reads the module's data context on each getData call, so the GUI
        // listener always sees current values rather than a snapshot.
        dataProvider = new DataProviderAdapter() {
            @Override
            public Map<String, Object> getData() {
                return CardModuleService.this.module.getDataContext();
            }
        };
    }

    public void setNeedRejectCard(boolean needRejectCard) {
        this.needRejectCard = needRejectCard;
    }

    public void setListener(CardModuleRequestListener listener) {
        this.listener = listener;
    }

    public void setOperation(CardOperation operation) {
        this.operation = operation;
    }

    /**
     * Any failure while obtaining a session leaves cm null and is reported as
     * listener.onError(null). With a session, a null or BALANCE operation runs balance and
     * STATEMENT runs statement(null). Any other operation starts nothing, though invokeOperation
     * is still set.
     */
    public void run() throws InterruptedException {
        try {
            guiListener = new LocalGuiListener(context, environment, dataProvider);

            CardModule currentSession = CardModuleStore.getInstance().getCurrentSession();
            if(currentSession != null) {
                // An existing session is reused, but its UI event listener is replaced so events
                // reach this request's LocalGuiListener.
                CardModuleStore.getInstance().setUserEventInterfaceListener(guiListener);
                cm = currentSession;
            } else {
                cm = CardModuleStore.getInstance().openSessionFromInputModule(guiListener);
            }

        } catch (Throwable e) {
            log.error(e,e);
            cm = null;
        }

        if (cm == null) {
            if (listener != null) {
                listener.onError(null);
            }
        } else {
            //через этот флаг отслеживаем конкретное выполнение операции
            invokeOperation = true;
            if (operation != null && operation != CardOperation.OPERATION_BALANCE) {
                if (operation == CardOperation.OPERATION_STATEMENT) {
                    cm.statement(null);
                }
            } else {
                cm.balance(new LocalCardModuleResultListener());
            }
        }
    }

    public boolean isNeedRejectCard() {
        return needRejectCard;
    }

    /**
     * Works on the store's current session rather than cm. An IllegalStateException from
     * cancelOperation is ignored so the session is still closed.
     */
    public void cancel() {
        CardModule tcm = CardModuleStore.getInstance().getCurrentSession();
        if (tcm != null) {
            try {
                if (invokeOperation) {
                    tcm.cancelOperation();
                }
            } catch (IllegalStateException e) {}
            CardModuleStore.getInstance().closeSessionSafe(true);
        }
    }

    private class LocalGuiListener extends UniversalGuiListener {
        private Runnable closedListener;

        public LocalGuiListener(ApplicationContext context, Environment environment, DataProvider dataProvider) {
            super(context, environment, log, dataProvider);
        }

        public void setClosedListener(Runnable closedListener) {
            this.closedListener = closedListener;
        }

        @Override
        public void onEvent(UserInterfaceEvent uie, Runnable r) {
            // For any card-capture event, a one-shot close handler is installed so that closing
            // the UI reports an error to the request listener instead of cancelling the whole
            // module.
            if (uie == UserInterfaceEvent.CARD_CAPTURED_BY_HOST || uie == UserInterfaceEvent.CARD_CAPTURED_BY_TIMEOUT ||
                    uie == UserInterfaceEvent.CARD_CAPTURE_FAIL) {
                guiListener.setClosedListener(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onError(null);
                        }
                    }
                });
            }
            super.onEvent(uie, r);
        }

        @Override
        public synchronized void _onClosed() {
            Runnable r = closedListener;
            if (r != null) {
                r.run();
                closedListener = null;
            } else {
                module.cancel(null);
            }
        }
    }

    private class LocalCardModuleResultListener implements CardModuleResultListener<OperationBalanceResult> {

        private String maskedPan;

        /**
         * Resets invokeOperation first because the card operation has ended, then refreshes
         * user-action data. A wrong PIN shows an error dialog whose close restarts balance with a
         * fresh listener and sets the flag again. A user cancel or any other error shows a dialog
         * that exits through ExitDialogListener. For other errors a non-empty message is looked up
         * as a bundle key (also passed as the third argument) and formatted into the error text.
         */
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            invokeOperation = false;

            Locale locale = environment.getLocale();
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);
            //после ошибки обновляем данные
            UserAction.getInstance().update();
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error, B.get("Provider.card.pin-wrong", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        invokeOperation = true;
                        cm.balance(new LocalCardModuleResultListener());
                        log.info("Done");
                    }
                });
                context.showDialog(dialog);
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info, B.get("Provider.card.statement.error1", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(module));
                context.showDialog(dialog);
            } else {
                context.showWait(null);
                if(message != null && !message.isEmpty()) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            MessageFormat.format(B.get("Provider.card.statement.error3", locale), B.get(message, locale, message)),
                            20, DC.cases(8), UserCase.Ok);
                    dialog.addListener(new ExitDialogListener(module));
                    context.showDialog(dialog);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            B.get("Provider.card.statement.error2", locale), 20, DC.cases(8), UserCase.Ok);
                    dialog.addListener(new ExitDialogListener(module));
                    context.showDialog(dialog);
                }
            }
        }

        /**
         * Keeps the PAN from card data so onResult can include it; it stays null if card data
         * never arrives before the result.
         */
        public void onCardData(CardData cd) {
            this.maskedPan = cd.getPan();
        }

        /**
         * The balance is in minor units: 12345 becomes "123.45" followed by the currency's alpha
         * code. The PAN hash is sent as a hex SHA-1 string. The session is closed with true only
         * when needRejectCard was set.
         */
        public void onResult(OperationBalanceResult res, CardInfo ci) {
            if (listener != null) {
                String value = "" + (res.getBalance() / 100f), currencyCode = res.getCurrency().getAlphaCode();
                CardModuleResponseData cardModuleResponseData = new CardModuleResponseData(maskedPan, BU.toHexString(ci.getPanHash().getSha1()), ci.getExpirationDate(), new BalanceOperationResult(value + " " + currencyCode));
                listener.onResult(cardModuleResponseData);
            }
            context.showWait(null);

            if(needRejectCard) {
                cm.closeSession(true);
            } 
        }
    }

}
