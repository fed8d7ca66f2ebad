/*
 * Process-wide singleton that holds the card module manager and the state shared around its single
 * session. The manager always receives eventsProxy as the session listener, so the real screen
 * listener can be swapped on an open session. openFromInputModule records whether an input module
 * opened the current session and is reset on every close. Cash requests from the module wait here
 * as listeners until the module that accepts money answers them. A reversal first writes a flag
 * file and then runs a retrying background task, so isNeedReverse stays true, even after a
 * restart, until a reversal succeeds.
 */
package ru.torteza.module.card;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.DialogListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.proxy.BankDepositListenerProxy;
import ru.torteza.module.card.proxy.CardModuleEventsProxy;
import ru.torteza.module.card.proxy.DepositListenerProxy;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.Point;

/**
 * Модуль банковских карт программы: сессия модуля, прокси событий и результатов зачисления,
 * ожидающие запросы суммы и сторно последней операции.
 */
public class CardModuleStore {

    private static final Logger log = Logger.getLogger("pay");

    private static final CardModuleStore instance = new CardModuleStore();

    /**
     * Null until setManager is called; isInit, isReady and getCurrentSession treat null as "no
     * card module", while openSession throws.
     */
    private CardModuleManager manager;
    private boolean cardReaderOnly;
    private Point reference;
    /**
     * volatile, like the listener fields below, so a write made on one thread is seen by threads
     * that read it.
     */
    private volatile boolean openFromInputModule;
    private final CardModuleEventsProxy eventsProxy = new CardModuleEventsProxy();
    private final DepositListenerProxy<OperationDepositResult> depositProxy = new DepositListenerProxy<OperationDepositResult>();
    private final BankDepositListenerProxy bankDepositProxy = new BankDepositListenerProxy();
    private volatile CashRequireListener cashRequireListener;
    private volatile CashRequireListener bankCashRequireListener;
    /**
     * A single daemon thread named CardReverse runs reversal tasks one at a time, in submission
     * order, and does not keep the JVM from exiting.
     */
    private final ExecutorService reverseExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CardReverse");
        t.setDaemon(true);
        return t;
    });

    private CardModuleStore() {
    }

    public static CardModuleStore getInstance() {
        return instance;
    }

    public void setManager(CardModuleManager manager) {
        this.manager = manager;
    }

    public boolean isInit() {
        return manager != null;
    }

    /**
     * @return модуль есть и свободен (нет открытой сессии)
     */
    public boolean isReady() {
        return manager != null && manager.isReady();
    }

    public boolean isCardReaderOnly() {
        return cardReaderOnly;
    }

    public void setCardReaderOnly(boolean cardReaderOnly) {
        this.cardReaderOnly = cardReaderOnly;
    }

    public Point getReference() {
        return reference;
    }

    public void setReference(Point reference) {
        this.reference = reference;
    }

    /**
     * Передает модулю PAN-фильтр, полученный с сервера.
     */
    public void updatePanFilter(BINList binList) {
        // Uses manager without a null check, so it may be called only after setManager.
        manager.setPanFilter(binList.getIin(), binList.getValid(), binList.getInvalid(), binList.getCapture());
    }

    public CardModule getCurrentSession() {
        return manager == null ? null : manager.getSession();
    }

    /**
     * Открывает сессию; события сессии идут слушателю через прокси событий.
     */
    public CardModule openSession(UserInterfaceEventListener listener) {
        if (manager == null) {
            throw new IllegalStateException("Card module is not available");
        }
        // The manager gets eventsProxy rather than the listener itself. This lets
        // setUserEventInterfaceListener and invokeOutCancelListener redirect the events of a
        // session that is already open.
        CardModule cm = manager.openSession(eventsProxy);
        eventsProxy.setListener(listener);
        // A plain open always clears the flag; openSessionFromInputModule sets it again
        // afterwards.
        openFromInputModule = false;
        return cm;
    }

    /**
     * Открывает сессию из модуля ввода: отмена модуля оплаты тогда сессию не закрывает.
     */
    public CardModule openSessionFromInputModule(UserInterfaceEventListener listener) {
        CardModule cm = openSession(listener);
        // Set after openSession returns, because openSession resets the flag to false.
        openFromInputModule = true;
        return cm;
    }

    public boolean isOpenFromInputModule() {
        return openFromInputModule;
    }

    public void setUserEventInterfaceListener(UserInterfaceEventListener listener) {
        eventsProxy.setListener(listener);
    }

    public CardModuleEventsProxy getEventsProxy() {
        return eventsProxy;
    }

    /**
     * Закрывает открытую сессию; ошибки закрытия только пишутся в журнал.
     * @param reversSave сохранить данные сторно последней операции сессии
     */
    public void closeSessionSafe(boolean reversSave) {
        try {
            CardModule cm = getCurrentSession();
            if (cm != null) {
                // The flag chooses whether the session saves reversal data for its last operation;
                // cancel in BaseCardInputModule passes true, invokeOutCancelListener passes false.
                cm.closeSession(reversSave);
            }
        } catch (Exception e) {
            log.error(e, e);
        }
        // Reset even when there was no session or closing threw.
        openFromInputModule = false;
    }

    public void closeSession(boolean reversSave) {
        // Same as closeSessionSafe: close errors are logged, not thrown.
        closeSessionSafe(reversSave);
    }

    /**
     * Отмена извне (модуль оплаты наличными при пустом хранителе): сессия закрывается, и после
     * ее закрытия выполняется намерение.
     */
    public void invokeOutCancelListener(final Intent intent) {
        // The listener is swapped before the close, so the SESSION_CLOSED event reaches
        // ClosedListener, which then runs the intent. If no session is open, no close event comes
        // from here.
        eventsProxy.setListener(new ClosedListener(intent));
        closeSessionSafe(false);
    }

    public DepositListenerProxy<OperationDepositResult> getDepositProxy() {
        return depositProxy;
    }

    public BankDepositListenerProxy getBankDepositProxy() {
        return bankDepositProxy;
    }

    public CashRequireListener getCashRequireListener() {
        return cashRequireListener;
    }

    public void setCashRequireListener(CashRequireListener cashRequireListener) {
        this.cashRequireListener = cashRequireListener;
    }

    public void clearCashRequireListener() {
        // Clearing this leaves the earlier CashRequireListener object itself unchanged; it only
        // drops the reference held here.
        cashRequireListener = null;
    }

    public CashRequireListener getBankCashRequireListener() {
        return bankCashRequireListener;
    }

    public void setBankCashRequireListener(CashRequireListener bankCashRequireListener) {
        this.bankCashRequireListener = bankCashRequireListener;
    }

    public void clearBankCashRequireListener() {
        bankCashRequireListener = null;
    }

    /**
     * @return есть несделанное сторно (оно переживает перезапуск программы)
     */
    public boolean isNeedReverse() {
        // The pending reversal is a flag file, not memory, so it outlives a restart of the
        // program.
        return reverseFlag().exists();
    }

    /**
     * Сторно последней операции модуля, в фоне.
     */
    public void reverse() {
        try {
            File f = reverseFlag();
            // mkdirs creates the data directory if needed; createNewFile leaves an existing flag
            // as it is.
            f.getParentFile().mkdirs();
            f.createNewFile();
        } catch (IOException e) {
            log.error(e, e);
        }
        // The task is submitted even when the flag could not be written; in that case
        // isNeedReverse may be false while the reversal is still running.
        reverseExecutor.submit(new ReverseTask());
    }

    /**
     * @return сторно выполнено
     */
    boolean reverseNow() {
        // False when there is no manager or when manager.reverse reports failure; the flag then
        // stays, so isNeedReverse remains true.
        if (manager == null || !manager.reverse()) {
            return false;
        }
        // The flag is removed only after a successful reversal.
        reverseFlag().delete();
        return true;
    }

    private static File reverseFlag() {
        // Flag path is <terminal dir>/data/card-reverse.
        return new File(SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "card-reverse");
    }

    /**
     * Слушатель сессии, которая закрывается извне: по закрытию выполняет намерение.
     */
    private static class ClosedListener implements UserInterfaceEventListener {

        private final Intent intent;

        ClosedListener(Intent intent) {
            this.intent = intent;
        }

        public void onEvent(UserInterfaceEvent event, Runnable callback) {
            // Only SESSION_CLOSED runs the intent; every event's callback is still passed to
            // ModuleHelper.invoke.
            if (event == UserInterfaceEvent.SESSION_CLOSED) {
                intent.process();
            }
            ModuleHelper.invoke(callback);
        }

        public void onPinEdit(String pin) {
        }

        public void onSelectItem(String id, Map<String, Object> items, SelectItemListener listener) {
            // During an outside close, any request is answered with a refusal: selections, forms
            // and cash requests are cancelled, dialogs are closed, and the balance callback is
            // just run.
            listener.onCancel();
        }

        public void onInputForm(String form, Map<String, String> data, InputFormListener listener) {
            listener.onCancel();
        }

        public void onCashRequire(boolean isEmitent, AccountInfo accountInfo, CashRequireListener listener) {
            listener.onCancel();
        }

        public void onBalance(OperationBalanceResult result, CardInfo cardInfo, Runnable callback) {
            ModuleHelper.invoke(callback);
        }

        public void onDialog(String title, String text, Map<String, Object> data, DialogListener listener) {
            listener.onClose();
        }
    }
}
