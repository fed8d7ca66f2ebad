/*
 * Base for input modules that work through the bank card module. On _start it keeps the
 * environment and its locale, drops any saved cancel intent, copies the environment's initial data
 * into a new inputData map (the map getDataContext returns), and then calls the subclass's
 * _startModule. Subclasses get the card session from getCardModule, passing their
 * UniversalGuiListener. When a session is open, cancel stops the running operation and closes the
 * session while holding the intent. The session listener then finishes the exit through
 * baseCancel, which uses the held intent.
 */
package ru.torteza.module.card;

import i18n.B;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.Environment;

/**
 * Основа модулей ввода, работающих с модулем банковских карт: сессия модуля карт, открытая из
 * модуля ввода, данные ввода и выход с закрытием сессии.
 */
public abstract class BaseCardInputModule extends BaseInputModule {

    protected Environment environment;
    protected Locale locale;
    /**
     * Created again on every _start, so values from an earlier run of the module do not carry into
     * the next one.
     */
    protected HashMap<String, Object> inputData;
    protected CardModule cm;
    /** Операция модуля карт выполняется (ее надо отменить при выходе) */
    protected volatile boolean invokeOperation;
    /**
     * Intent that cancel holds while the card session closes; baseCancel uses it when it is called
     * without an intent of its own.
     */
    private Intent cancelIntent;

    public BaseCardInputModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _start(Environment environment, Restorable parent) {
        this.environment = environment;
        this.locale = environment.getLocale();
        // Reset here so that a baseCancel(null) in this run cannot pick up an intent left over
        // from the previous run.
        this.cancelIntent = null;
        inputData = new HashMap<String, Object>();
        if (environment.getInitData() != null) {
            ModuleHelper.fillStore(environment.getInitData(), inputData);
        }
        _startModule(environment, context);
    }

    protected abstract void _startModule(Environment environment, ApplicationContext context);

    @Override
    public Map<String, Object> getDataContext() {
        return inputData;
    }

    /**
     * Сессия модуля карт для модуля ввода: открытая сессия получает слушателя модуля, иначе
     * открывается новая. null - модуля карт нет или сессия не открылась.
     */
    protected CardModule getCardModule(Environment environment, UniversalGuiListener listener) {
        CardModuleStore store = CardModuleStore.getInstance();
        if (!store.isInit()) {
            return null;
        }
        try {
            CardModule current = store.getCurrentSession();
            // A session that is already open is reused: only the proxy's listener is switched to
            // this module's listener. A new session is opened through openSessionFromInputModule,
            // so the store marks it as opened from an input module.
            if (current != null) {
                store.setUserEventInterfaceListener(listener);
                return current;
            }
            return store.openSessionFromInputModule(listener);
        } catch (Exception e) {
            log.error(e, e);
            return null;
        }
    }

    protected DialogScreen createNoCardModuleDialog() {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                B.get("Module.card.not-available", locale), 20, DC.cases(8), UserCase.Ok);
        dialog.addListener(new DialogListener() {
            public void dialogClosed(UserCase userCase) {
                // Passing null makes baseCancel fall back to cancelIntent.
                baseCancel(null);
            }
        });
        return dialog;
    }

    protected void setCardPanHash(byte[] hash) {
        // The PAN hash goes into the data context as an InputElement under "hash-pan", with its
        // bytes converted to a hex string by BU.toHexString.
        inputData.put("hash-pan", new InputElement("hash-pan", B.get("Module.card.hash", locale, "hash-pan"), BU.toHexString(hash)));
    }

    /**
     * Выход с открытой сессией: операция модуля отменяется, сессия закрывается, а выход (намерение)
     * делает слушатель сессии через baseCancel.
     */
    @Override
    public void cancel(Intent intent) {
        CardModuleStore store = CardModuleStore.getInstance();
        CardModule current = store.getCurrentSession();
        // No open session, so there is nothing to close and the module exits at once.
        if (current == null) {
            baseCancel(intent);
            return;
        }
        // The exit is deferred: the intent is kept here and used later, when the session listener
        // reacts to the close and calls baseCancel(null).
        cancelIntent = intent;
        try {
            if (invokeOperation) {
                current.cancelOperation();
            }
        } catch (IllegalStateException e) {
            log.info("No card operation to cancel");
        }
        // Cleared whether or not the cancel succeeded, so the next cancel does not try again.
        invokeOperation = false;
        store.closeSessionSafe(true);
    }

    /**
     * Выход из модуля ввода (без сессии модуля карт).
     */
    protected void baseCancel(Intent intent) {
        // An explicit intent takes priority over the held one. The held one is cleared so it can
        // be used only once.
        Intent i = intent != null ? intent : cancelIntent;
        cancelIntent = null;
        super.cancel(i);
    }

    /**
     * К оплате с операционной суммой пакета.
     */
    protected void _startPayment(Environment environment, SumScreenDescription ssd, Map<String, Object> data) {
        // Uses the operation sum of the session's current pack; the last two arguments of the full
        // overload are passed as null.
        _startPayment(environment, ssd, data, Session.getInstance().getPack().getOperationSum(), null, null);
    }
}
