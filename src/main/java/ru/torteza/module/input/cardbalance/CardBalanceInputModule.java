/*
 * Runs the card balance flow. Start obtains a card module whose GUI listener cancels the module
 * when closed, then shows a confirm screen; Next calls startBalance, any other action cancels. The
 * card module answers through LocalBalanceListener: a result shows the balance dialog that exits
 * on close, a wrong PIN retries the request after the dialog, and any other error shows a dialog
 * and exits. request and showResult are protected so a subclass can swap the card operation and
 * the way a result is shown.
 */
package ru.torteza.module.input.cardbalance;

import i18n.B;

import java.text.MessageFormat;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.BaseCardInputModule;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ExitDialogListener;

/**
 * Баланс карты: подтверждение, карта и ПИН в модуле карт, остаток на экране, выход.
 */
public class CardBalanceInputModule extends BaseCardInputModule {

    public CardBalanceInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startModule(Environment environment, ApplicationContext context) {
        // invokeOperation stays false until the user confirms; startBalance sets it, and both
        // onResult and onError clear it.
        invokeOperation = false;
        cm = getCardModule(environment, new UniversalGuiListener(context, environment, log) {
            @Override
            public void _onClosed() {
                baseCancel(null);
            }
        });
        // With no card module for this environment only a dialog is shown; no confirm screen and
        // no request follow.
        if (cm != null) {
            CardConfirmHelper.showConfirm(environment, context, new ScreenAdapter() {
                @Override
                public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
                    // The confirm screen's cancelListener is kept so _restore can invoke it when
                    // the module is restored.
                    CardBalanceInputModule.this.cancelListener = cancelListener;
                    if (ActionType.isNext(action)) {
                        startBalance();
                    } else {
                        cancel(null);
                    }
                }
            }, log);
        } else {
            context.showDialog(createNoCardModuleDialog());
        }
    }

    @Override
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
    }

    private void startBalance() {
        invokeOperation = true;
        // A new listener is created per call, so a retry after a wrong PIN never reuses the
        // previous run's listener.
        request(new LocalBalanceListener());
    }

    /** Запрос модулю карт: остаток. */
    protected void request(CardModuleResultListener<OperationBalanceResult> listener) {
        cm.balance(listener);
    }

    /** Ответ модуля карт: остаток в диалоге, затем выход. */
    protected void showResult(OperationBalanceResult result) {
        context.showWait(null);
        // A missing currency becomes an empty code. The template gets the formatted balance as
        // argument 0 and the currency alpha code as argument 1, e.g. a RUB balance fills argument
        // 1 with "RUB".
        String currency = result.getCurrency() == null ? "" : result.getCurrency().getAlphaCode();
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                MessageFormat.format(B.get("Module.card.balance.text", locale), SumFormatter.format(result.getBalance()), currency),
                20, DC.cases(8), UserCase.Ok);
        dialog.addListener(new ExitDialogListener(this));
        context.showDialog(dialog);
    }

    private class LocalBalanceListener implements CardModuleResultListener<OperationBalanceResult> {

        /**
         * Intermediate card data is ignored; this flow acts only on the final result or error.
         */
        public void onCardData(CardData cd) {
        }

        public void onResult(OperationBalanceResult result, CardInfo cardInfo) {
            invokeOperation = false;
            UserAction.getInstance().update();
            showResult(result);
        }

        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            invokeOperation = false;
            log.info(">>>onError " + cme + ", " + message);
            UserAction.getInstance().update();
            context.showWait(null);
            DialogScreen dialog;
            // Closing the wrong-PIN dialog calls startBalance again, which sets invokeOperation
            // and requests anew; this code sets no retry count.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.card.pin-wrong", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        startBalance();
                    }
                });
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.card.statement.error1", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(CardBalanceInputModule.this));
            } else {
                // A non-empty message is looked up as a resource key, with the raw message also
                // passed as the last argument, and inserted into the error3 template; a null or
                // empty message gives the generic error2 text.
                String text = message != null && !message.isEmpty()
                        ? MessageFormat.format(B.get("Provider.card.statement.error3", locale), B.get(message, locale, message))
                        : B.get("Provider.card.statement.error2", locale);
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, text, 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(CardBalanceInputModule.this));
            }
            context.showDialog(dialog);
        }
    }
}
