/*
 * Runs cash-to-card without a physical card. Start records the service, installs a
 * BankCardProcessingModule-based processing module and, if a card module exists, shows a digital
 * screen for the card number instead of a confirm screen. Next copies the number into inputData
 * and calls bankDeposit with it through the shared bank deposit proxy. When the card module asks
 * for cash, LocalGuiListener stores the bank CashRequireListener in CardModuleStore and starts the
 * payment on a sum screen.
 */
package ru.torteza.module.input.cashtonocard;

import i18n.B;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.ExtKeyboardAdapter;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.OperationData;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.BaseCardInputModule;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.processing.card.BankCardProcessingModule;

/**
 * Наличные на карту без карты: номер карты с экрана, внесение наличных; зачисление в банке
 * (банковский вариант модуля карт) делает модуль проведения BankCardProcessingModule.
 */
public class CashToNoCardInputModule extends BaseCardInputModule {

    /**
     * One key serves as the field id, the key read from screen data, the inputData key and the
     * OperationData key; the four must match, so changing it changes all of them.
     */
    private static final String PAN_KEY = "id1";

    public CashToNoCardInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _startModule(Environment environment, ApplicationContext context) {
        invokeOperation = false;
        Session.getInstance().getPack().setService(environment.getMenuItem().getService());
        environment.setProcessingModule(ModuleFactory.createProcessingModule(context, environment.getMenuItem(), new BankCardProcessingModule(context)));
        cm = getCardModule(environment, new LocalGuiListener(context, environment));
        if (cm != null) {
            showPanScreen();
        } else {
            context.showDialog(createNoCardModuleDialog());
        }
    }

    @Override
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
    }

    private void showPanScreen() {
        try {
            CommonScreen cs = CommonScreenStore.getScreen("digital");
            // The external keyboard gets focus through an adapter around this screen's keyboard
            // listener before the screen is set up.
            ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(cs.getKeyboardListener()));
            // The listener is attached before init and display, so the first action on the screen
            // already reaches it.
            cs.setListener(new ScreenAdapter() {
                @Override
                public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
                    CashToNoCardInputModule.this.cancelListener = cancelListener;
                    log.info("Action on card number screen: " + action);
                    if (ActionType.isNext(action)) {
                        InputElement pan = (InputElement) data.get(PAN_KEY);
                        // inputData keeps the number under a localized Module.card.pan title, with
                        // "PAN" passed as the last argument; inputData is later passed to
                        // _startPayment.
                        inputData.put(PAN_KEY, new InputElement(PAN_KEY, B.get("Module.card.pan", locale, "PAN"), pan.getValue()));
                        Map<String, String> od = new HashMap<String, String>();
                        od.put(PAN_KEY, pan.getValue());
                        // invokeOperation is set just before the bank deposit call and cleared in
                        // onCashRequire.
                        invokeOperation = true;
                        cm.bankDeposit(new OperationData(od), CardModuleStore.getInstance().getBankDepositProxy());
                    } else {
                        cancel(null);
                    }
                }
            });
            ScreenDescription sd = new ScreenDescription("digital");
            sd.setTitle(B.get("Module.card.nocard.title", locale));
            sd.setButtons(InitModuleHelper.createKeyMap());
            NumericField nf = new NumericField();
            nf.setId(PAN_KEY);
            // The number field takes whole numbers only, with the unit count set to 19 and the
            // decimal count to 0.
            nf.setUnitCount(19);
            nf.setDecimalCount(0);
            nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
            nf.setTitle(B.get("Module.card.nocard.message", locale));
            sd.setSequence(new FieldSequence(Arrays.asList(nf)));
            cs.init(sd, InitModuleHelper.buildScreenInit(environment, inputData));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException ex) {
            log.error(ex, ex);
            cancel(null);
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
         * Банк принял номер карты: запрос суммы ждет модуль проведения, клиент вносит наличные.
         */
        @Override
        public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
            // invokeOperation is cleared here, ending the flag set before bankDeposit.
            invokeOperation = false;
            log.info("CashToNoCard.require: isEmitent = " + isEmitent + "; ai = " + ai);
            context.showWait(null);
            // Stored in the bank listener slot, separate from the one the card-reading flow fills.
            CardModuleStore.getInstance().setBankCashRequireListener(cl);
            SumScreenDescription ssd = new SumScreenDescription();
            // Only the screen type "sum" is set; the last three arguments to _startPayment are
            // null.
            ssd.setType("sum");
            _startPayment(environment, ssd, inputData, null, null, null);
        }
    }
}
