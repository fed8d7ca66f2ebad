/*
 * Runs the cash-to-card flow. Start records the menu service in the session pack, installs a
 * processing module built around BankCardProcessingModule, obtains a card module with
 * LocalGuiListener and shows a confirm screen. Next starts a deposit through the shared deposit
 * proxy in CardModuleStore, with LocalDepositResult receiving card and PIN errors. When the card
 * module asks for cash, LocalGuiListener stores its CashRequireListener in CardModuleStore and
 * starts the payment on a sum screen, so the processing module can later reach that listener.
 */
package ru.torteza.module.input.cashtocard;

import i18n.B;

import java.text.MessageFormat;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.BaseCardInputModule;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.card.BankCardProcessingModule;
import ru.torteza.module.utils.ExitDialogListener;

/**
 * Наличные на карту: подтверждение, карта и ПИН в модуле карт, затем внесение наличных; сумму
 * зачисления модулю карт передает модуль проведения BankCardProcessingModule.
 */
public class CashToCardInputModule extends BaseCardInputModule {

    public CashToCardInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startModule(Environment environment, ApplicationContext context) {
        invokeOperation = false;
        // The menu item's service goes into the session pack before anything else in the flow
        // runs.
        Session.getInstance().getPack().setService(environment.getMenuItem().getService());
        // The processing module is put into the environment before the card module is requested;
        // onCashRequire later passes this same environment to _startPayment.
        environment.setProcessingModule(ModuleFactory.createProcessingModule(context, environment.getMenuItem(), new BankCardProcessingModule(context)));
        cm = getCardModule(environment, new LocalGuiListener(context, environment));
        if (cm != null) {
            CardConfirmHelper.showConfirm(environment, context, new LocalConfirmScreenListener(), log);
        } else {
            // Without a card module only a dialog is shown; the confirm screen is skipped.
            context.showDialog(createNoCardModuleDialog());
        }
    }

    @Override
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
    }

    private void startDeposit() {
        invokeOperation = true;
        // The proxy is a single shared object, so its listener is replaced before each deposit
        // call; a retry after a wrong PIN installs a fresh LocalDepositResult.
        CardModuleStore.getInstance().getDepositProxy().setListener(new LocalDepositResult());
        cm.deposit(CardModuleStore.getInstance().getDepositProxy());
    }

    private class LocalConfirmScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Kept so _restore can invoke the confirm screen's cancelListener.
            CashToCardInputModule.this.cancelListener = cancelListener;
            log.info("Action on confirm screen: " + action);
            if (ActionType.isNext(action)) {
                startDeposit();
            } else {
                cancel(null);
            }
        }
    }

    /**
     * Ошибки до внесения наличных (карта, ПИН); результат зачисления принимает модуль проведения.
     */
    private class LocalDepositResult implements CardModuleResultListener<OperationDepositResult> {

        public void onCardData(CardData cd) {
        }

        /**
         * Only logs: it neither clears invokeOperation nor changes the screen.
         */
        public void onResult(OperationDepositResult result, CardInfo cardInfo) {
            log.info("Deposit result before payment: " + result);
        }

        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            invokeOperation = false;
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);
            UserAction.getInstance().update();
            context.showWait(null);
            DialogScreen dialog;
            // Closing the wrong-PIN dialog calls startDeposit again, which sets invokeOperation
            // and repeats the deposit request; this code sets no retry count.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Provider.card.pin-wrong", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        startDeposit();
                    }
                });
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.card.topup.error1", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(CashToCardInputModule.this));
            } else {
                // Same message rule as the balance flow with topup keys: a non-empty message fills
                // the error3 template, a null or empty one gives error2.
                String text = message != null && !message.isEmpty()
                        ? MessageFormat.format(B.get("Provider.card.topup.error3", locale), B.get(message, locale, message))
                        : B.get("Provider.card.topup.error2", locale);
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, text, 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(CashToCardInputModule.this));
            }
            context.showDialog(dialog);
        }
    }

    private class LocalGuiListener extends UniversalGuiListener {

        public LocalGuiListener(ApplicationContext context, Environment environment) {
            super(context, environment, log);
        }

        @Override
        public void _onClosed() {
            // Closing the card module GUI ends the module through baseCancel.
            baseCancel(null);
        }

        /**
         * Карта и ПИН приняты: запрос суммы ждет модуль проведения, клиент вносит наличные.
         */
        @Override
        public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
            // Card and PIN are done here, so invokeOperation is cleared before the payment screens
            // take over.
            invokeOperation = false;
            log.info("CashToCard.require: isEmitent = " + isEmitent + "; ai = " + ai);
            context.showWait(null);
            // Stored as the card variant's listener; the no-card flow uses the separate bank
            // listener slot.
            CardModuleStore.getInstance().setCashRequireListener(cl);
            SumScreenDescription ssd = new SumScreenDescription();
            // Only the screen type "sum" is set; the last three arguments to _startPayment are
            // null.
            ssd.setType("sum");
            _startPayment(environment, ssd, inputData, null, null, null);
        }
    }
}
