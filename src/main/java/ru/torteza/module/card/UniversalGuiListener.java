/*
 * Abstract card session listener that turns card module callbacks into screens. Card, PIN and
 * take-card steps show an info screen. Online requests, and the moment after the user submits a
 * selection or form, show the shared wait screen. Item selections and input forms send the user's
 * answer back to the module's listener. Balances and module messages appear as OK dialogs whose
 * closing releases the module. Cash requests are not shown; they are parked in CardModuleStore.
 * Screens take their base data from the DataProvider, and SESSION_CLOSED is passed to the subclass
 * through _onClosed.
 */
package ru.torteza.module.card;

import i18n.B;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.ExtKeyboardAdapter;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.DialogListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;

/**
 * Экраны сессии модуля карт: вставка карты, ввод ПИН, ожидание банка, возврат карты, формы и
 * сообщения модуля. Закрытие сессии передается в _onClosed.
 */
public abstract class UniversalGuiListener implements UserInterfaceEventListener {

    private static final String DECOR_CARD = "card/insert";
    private static final String DECOR_PIN = "card/pin";
    private static final String DECOR_TAKE = "card/take";
    private static final String FIELD_AMOUNT = "AMOUNT";
    private static final String FIELD_RECIPIENT = "RECIPIENT";

    private final ApplicationContext context;
    private final Environment environment;
    private final Logger log;
    private final DataProvider dataProvider;
    /**
     * One wait screen is shared by all steps. Its text is set only on ONLINE_REQUEST, so later
     * uses show the last text set (empty at first).
     */
    private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");

    public UniversalGuiListener(ApplicationContext context, Environment environment, Logger log) {
        this(context, environment, log, null);
    }

    public UniversalGuiListener(ApplicationContext context, Environment environment, Logger log, DataProvider dataProvider) {
        this.context = context;
        this.environment = environment;
        this.log = log;
        // A null provider is replaced by DataProviderAdapter, so dataProvider is never null and
        // getData gives at least an empty map.
        this.dataProvider = dataProvider == null ? new DataProviderAdapter() : dataProvider;
    }

    /**
     * Сессия модуля карт закрыта.
     */
    public abstract void _onClosed();

    @Override
    public void onEvent(UserInterfaceEvent event, Runnable callback) {
        log.info("Card module event: " + event);
        UserAction.getInstance().update();
        switch (event) {
            case CARD_REQUIRE:
                // true enables the Exit button. TAKE_CARD passes false, so that screen cannot
                // cancel the operation.
                showInfo(DECOR_CARD, "Module.card.event.card-require", true);
                break;
            case PIN_REQUIRE:
                showInfo(DECOR_PIN, "Module.card.event.pin-require", true);
                break;
            case ONLINE_REQUEST:
                waitScreen.setText(B.get("Module.card.event.online", environment.getLocale()));
                context.showWait(waitScreen);
                break;
            case TAKE_CARD:
                showInfo(DECOR_TAKE, "Module.card.event.take-card", false);
                break;
            case SESSION_CLOSED:
                // Closing is left to the subclass; the callback below still runs after _onClosed
                // returns.
                _onClosed();
                break;
            default:
                break;
        }
        // The callback runs for every event, including ones with no screen, and only after the
        // screen for the event has been requested.
        ModuleHelper.invoke(callback);
    }

    @Override
    public void onPinEdit(String pin) {
        UserAction.getInstance().update();
        // Only the length of the entered PIN is logged, never its digits.
        log.info("Pin edit: " + pin.length());
    }

    /**
     * Выбор из списка: пункты (ключ - что уходит модулю, значение - подпись) кнопками на экране
     * "selector"; модулю уходит ключ выбранного пункта, выход или назад - отказ.
     */
    @Override
    public void onSelectItem(final String id, Map<String, Object> items, final SelectItemListener listener) {
        log.info("Select item: " + id);
        List<SelectorItem> list = new ArrayList<SelectorItem>();
        for (Map.Entry<String, Object> e : items.entrySet()) {
            // Each entry becomes a button: the value's text is the caption and the key is what is
            // returned. For example, {"1": "Visa"} shows "Visa" and sends "1" to onSelect.
            list.add(new SelectorItem(String.valueOf(e.getValue()), e.getKey()));
        }
        SelectorField sf = new SelectorField();
        sf.setId(id);
        sf.setStore(new StaticStore(list));
        ScreenDescription sd = new ScreenDescription("selector");
        sd.setDecor("button");
        sd.setTitle(B.get("Module.card.select.title", environment.getLocale()));
        sd.setSequence(new FieldSequence(Arrays.<IdentityField>asList(sf)));
        showForm(sd, new HashMap<String, Object>(), new ScreenAdapter() {
            @Override
            public void onAction(String action, Map<String, Object> values, Runnable cancelListener) {
                log.info("Action on card select: " + action);
                UserAction.getInstance().update();
                // Next sends a choice only when the values hold an InputElement for this
                // selector's id. Next without one, back, or exit all end in onCancel.
                if (ActionType.isNext(action) && values.get(id) instanceof InputElement) {
                    // The wait screen is shown before onSelect, so it stays up while the module
                    // handles the choice.
                    context.showWait(waitScreen);
                    listener.onSelect(((InputElement) values.get(id)).getValue());
                } else {
                    listener.onCancel();
                }
            }
        }, new Runnable() {
            public void run() {
                listener.onCancel();
            }
        });
    }

    /**
     * Форма модуля: поле каждого ключа данных формы, которое здесь известно (RECIPIENT - номер
     * карты получателя), а без них - сумма (AMOUNT, в рублях); заголовок и подпись поля из
     * Module.card.form.&lt;форма&gt;. Значения данных формы - начальные значения полей.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onInputForm(String form, Map data, final InputFormListener listener) {
        log.info("Input form: " + form);
        ScreenDescription sd = new ScreenDescription("digital");
        sd.setTitle(B.get("Module.card.form." + form + ".title", environment.getLocale()));
        sd.setButtons(InitModuleHelper.createKeyMap());
        String message = B.get("Module.card.form." + form + ".message", environment.getLocale());
        // Only the presence of the RECIPIENT key matters; its value just pre-fills the field.
        if (data.containsKey(FIELD_RECIPIENT)) {
            TextField tf = new TextField();
            tf.setId(FIELD_RECIPIENT);
            tf.setMaxLength(19);
            tf.setFilter(new DigitalFilter(false));
            // The filter allows digits only and the length is capped at 19; the regex then
            // requires 13 to 19 digits, so a 12-digit number fails validation.
            tf.setValidator(new RegexValidator(Arrays.asList("\\d{13,19}"), null));
            tf.setKeyboard(new Keyboard(KeyboardType.Digital));
            tf.setTitle(message);
            sd.setSequence(new FieldSequence(Arrays.asList(tf)));
        } else {
            NumericField nf = new NumericField();
            nf.setId(FIELD_AMOUNT);
            // 5 integer digits and 2 decimals, entered with a '.' key, give a maximum of 99999.99.
            nf.setUnitCount(5);
            nf.setDecimalCount(2);
            nf.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
            nf.setTitle(message);
            sd.setSequence(new FieldSequence(Arrays.asList(nf)));
        }
        // Provider data goes in first, and the form's data overrides matching keys. Plain values
        // are wrapped with the key as both id and title; for example, AMOUNT=100 becomes
        // InputElement("AMOUNT", "AMOUNT", "100").
        Map<String, Object> init = new HashMap<String, Object>(dataProvider.getData());
        for (Object key : data.keySet()) {
            Object v = data.get(key);
            init.put((String) key, v instanceof InputElement ? v : new InputElement((String) key, (String) key, String.valueOf(v)));
        }
        showForm(sd, init, new ScreenAdapter() {
            @Override
            public void onAction(String action, Map<String, Object> values, Runnable cancelListener) {
                log.info("Action on card form: " + action);
                UserAction.getInstance().update();
                if (ActionType.isNext(action)) {
                    // Only InputElement values are sent back, as their string values, keyed like
                    // the screen's values.
                    Map<String, String> result = new HashMap<String, String>();
                    for (Map.Entry<String, Object> e : values.entrySet()) {
                        if (e.getValue() instanceof InputElement) {
                            result.put(e.getKey(), ((InputElement) e.getValue()).getValue());
                        }
                    }
                    context.showWait(waitScreen);
                    listener.onData(result);
                } else if (ActionType.isPrev(action)) {
                    listener.onBack();
                } else {
                    listener.onCancel();
                }
            }
        }, new Runnable() {
            public void run() {
                listener.onCancel();
            }
        });
    }

    /**
     * Экран формы модуля; onFail - если экран не собрался.
     */
    private void showForm(ScreenDescription sd, Map<String, Object> init, ScreenAdapter screenListener, Runnable onFail) {
        context.showWait(null);
        try {
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
            // The external keyboard is pointed at the new screen's keyboard listener before the
            // screen is initialised.
            ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(cs.getKeyboardListener()));
            cs.setListener(screenListener);
            cs.init(sd, InitModuleHelper.buildScreenInit(environment, init));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException e) {
            log.error(e, e);
            // A failed screen still answers the module through onFail, so the module's request
            // does not stay unanswered.
            onFail.run();
        }
    }

    /**
     * Запрос суммы модулем: запрос ждет в CardModuleStore, ответ дает модуль, который примет
     * деньги.
     */
    @Override
    public void onCashRequire(boolean isEmitent, AccountInfo accountInfo, CashRequireListener listener) {
        log.info("Cash require: isEmitent=" + isEmitent + ", " + accountInfo);
        context.showWait(null);
        // Only one request is kept: a new one replaces any listener that has not been answered
        // yet.
        CardModuleStore.getInstance().setCashRequireListener(listener);
    }

    @Override
    public void onBalance(OperationBalanceResult result, CardInfo cardInfo, final Runnable callback) {
        // A result without a currency gives an empty currency code.
        String currency = result.getCurrency() == null ? "" : result.getCurrency().getAlphaCode();
        // The localized pattern gets the formatted balance as {0} and the alphabetic currency code
        // as {1}.
        String text = MessageFormat.format(B.get("Module.card.balance.text", environment.getLocale()),
                SumFormatter.format(result.getBalance()), currency);
        // The balance callback runs only after the user closes the dialog, not when it is shown.
        showDialog(text, new Runnable() {
            public void run() {
                ModuleHelper.invoke(callback);
            }
        });
    }

    @Override
    public void onDialog(String title, String text, Map<String, Object> data, final DialogListener listener) {
        String t = B.get(title, environment.getLocale(), title);
        // The title is used as a bundle key. With null or empty text only the title is shown;
        // otherwise the text follows it on a new line.
        showDialog(text == null || text.isEmpty() ? t : t + "\n" + text, new Runnable() {
            public void run() {
                listener.onClose();
            }
        });
    }

    private void showDialog(String text, final Runnable onClose) {
        context.showWait(null);
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, text, 20, DC.cases(8), UserCase.Ok);
        dialog.addListener(new ru.torteza.gui.screen.popup.dialog.DialogListener() {
            public void dialogClosed(UserCase userCase) {
                onClose.run();
            }
        });
        context.showDialog(dialog);
    }

    /**
     * Экран-подсказка шага; кнопка выхода отменяет операцию модуля.
     */
    private void showInfo(String decor, String messageId, boolean cancelable) {
        context.showWait(null);
        try {
            CommonScreen cs = CommonScreenStore.getScreen("card/info", decor);
            cs.setListener(new ScreenAdapter() {
                @Override
                public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
                    log.info("User cancel card operation: " + action);
                    CardModule cm = CardModuleStore.getInstance().getCurrentSession();
                    if (cm != null) {
                        try {
                            cm.cancelOperation();
                        } catch (IllegalStateException e) {
                            log.info("No card operation to cancel");
                        }
                    }
                }
            });
            InfoScreenDescription isd = new InfoScreenDescription("card/info");
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            ButtonInit bi = new ButtonInit(null);
            // The Exit button is always present, but it is enabled only when cancelable is true.
            bi.setEnable(cancelable);
            buttons.put("Exit", bi);
            isd.setButtons(buttons);
            isd.setInfo(B.get(messageId, environment.getLocale()));
            // The info screen is filled with the provider's data, in the same way as the forms.
            cs.init(isd, InitModuleHelper.buildScreenInit(environment, dataProvider.getData()));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException e) {
            // An init failure is only logged, so no step screen is shown; onEvent still runs the
            // module's callback afterwards.
            log.error(e, e);
        }
    }
}
