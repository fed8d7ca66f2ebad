/*
 * STAND-IN for the bank-card module (a host library that is not in the code): one session with
 * the card reader and the bank. Each operation runs on the session's thread: card read, PIN,
 * online request to the in-memory bank of CardModuleManager, then the answer to the listener.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.model.CardModuleError;

public class CardModule {

    private static final Logger log = Logger.getLogger("cardmodule");

    /** Форма, которой модуль спрашивает карту получателя перевода, и ее поле */
    private static final String FORM_RECIPIENT = "transferRecipient";
    private static final String FIELD_RECIPIENT = "RECIPIENT";

    /** Ошибка операции: уходит слушателю */
    private static class OperationError extends Exception {
        final CardModuleError error;

        OperationError(CardModuleError error, String message) {
            super(message);
            this.error = error;
        }
    }

    private final CardModuleManager manager;
    private final UserInterfaceEventListener ui;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CardModuleSession");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile boolean closed;
    private CardModuleManager.Card card;
    private boolean pinOk;
    private OperationData transferData;

    CardModule(CardModuleManager manager, UserInterfaceEventListener ui) {
        this.manager = manager;
        this.ui = ui;
    }

    public void getCardData(final CardModuleCardDataListener listener) {
        start(() -> {
            try {
                listener.onCardData(readCard());
            } catch (OperationError e) {
                if (closed) {
                    log.info("Session closed, operation dropped");
                    return;
                }
                listener.onError(e.error, e.getMessage());
            }
        });
    }

    public void purchase(final FinanceOperation fo, final CardModuleResultListener<OperationPurchaseResult> listener) {
        start(() -> {
            try {
                listener.onCardData(readCard());
                checkPin();
                online();
                long amount = fo.getAmount();
                synchronized (CardModuleManager.class) {
                    CardModuleManager.Account a = CardModuleManager.account(card.pan);
                    if (a.balance < amount) {
                        throw new OperationError(CardModuleError.ERROR_DECLINED, "Provider.card.host.no-funds");
                    }
                    a.balance -= amount;
                    a.operations.add("purchase -" + amount);
                }
                manager.booked(new CardModuleManager.Operation(card.pan, amount, null, 0));
                int stan = manager.nextStan();
                listener.onResult(new OperationPurchaseResult(rrn(stan), auth(amount, stan), stan(stan), terminal(),
                        merchant(fo), currency(fo)), cardInfo());
            } catch (OperationError e) {
                if (closed) {
                    log.info("Session closed, operation dropped");
                    return;
                }
                listener.onError(e.error, e.getMessage(), card == null ? null : cardInfo());
            }
        });
    }

    /**
     * Зачисление на карту. Сумму модуль спрашивает у интерфейса (onCashRequire). Если в сессии
     * начат перевод, продолжает его.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deposit(final CardModuleResultListener<? extends OperationDepositResult> listener) {
        final CardModuleResultListener raw = listener;
        start(() -> {
            try {
                raw.onCardData(readCard());
                checkPin();
                askRecipient();
                FinanceOperation fo = requireCash();
                online();
                int stan = manager.nextStan();
                if (transferData != null) {
                    raw.onResult(doTransfer(fo, stan), cardInfo());
                } else {
                    long amount = fo.getAmount();
                    synchronized (CardModuleManager.class) {
                        CardModuleManager.Account a = CardModuleManager.account(card.pan);
                        a.balance += amount;
                        a.operations.add("deposit +" + amount);
                    }
                    manager.booked(new CardModuleManager.Operation(card.pan, -amount, null, 0));
                    raw.onResult(new OperationDepositResult(rrn(stan), auth(amount, stan), stan(stan), terminal(),
                            merchant(fo), currency(fo), fee()), cardInfo());
                }
            } catch (OperationError e) {
                if (closed) {
                    log.info("Session closed, operation dropped");
                    return;
                }
                raw.onError(e.error, e.getMessage(), card == null ? null : cardInfo());
            }
        });
    }

    /**
     * Зачисление на карту без карты (банковский вариант): номер карты - первый номер карты в
     * данных операции; сумму модуль спрашивает у интерфейса (onCashRequire).
     */
    public void bankDeposit(final OperationData data, final BankModuleResultListener<OperationDepositResult> listener) {
        start(() -> {
            try {
                String to = recipient(data, null);
                if (to == null) {
                    throw new OperationError(CardModuleError.ERROR_DECLINED, "Provider.card.host.no-recipient");
                }
                card = new CardModuleManager.Card(to, null);
                FinanceOperation fo = requireCash();
                online();
                int stan = manager.nextStan();
                long amount = fo.getAmount();
                synchronized (CardModuleManager.class) {
                    CardModuleManager.Account a = CardModuleManager.account(to);
                    a.balance += amount;
                    a.operations.add("deposit +" + amount);
                }
                manager.booked(new CardModuleManager.Operation(to, -amount, null, 0));
                listener.onResult(new OperationDepositResult(rrn(stan), auth(amount, stan), stan(stan), terminal(),
                        merchant(fo), currency(fo), fee()), cardInfo());
            } catch (OperationError e) {
                if (closed) {
                    log.info("Session closed, operation dropped");
                    return;
                }
                listener.onError(e.error == CardModuleError.ERROR_USER_CANCEL ? BankModuleError.ERROR_USER_CANCEL : BankModuleError.ERROR_DECLINED, e.getMessage());
            }
        });
    }

    /**
     * Перевод с карты на карту получателя: номер из данных операции, а если его там нет - из
     * формы FORM_RECIPIENT (onInputForm). Сумму модуль спрашивает у интерфейса (onCashRequire).
     */
    public void transfer(final OperationData data, final CardModuleResultListener<OperationTransferResult> listener) {
        transferData = data;
        start(() -> {
            try {
                listener.onCardData(readCard());
                checkPin();
                askRecipient();
                FinanceOperation fo = requireCash();
                online();
                listener.onResult(doTransfer(fo, manager.nextStan()), cardInfo());
            } catch (OperationError e) {
                if (closed) {
                    log.info("Session closed, operation dropped");
                    return;
                }
                listener.onError(e.error, e.getMessage(), card == null ? null : cardInfo());
            }
        });
    }

    public void balance(final CardModuleResultListener<OperationBalanceResult> listener) {
        start(() -> {
            try {
                listener.onCardData(readCard());
                checkPin();
                online();
                listener.onResult(balanceResult(), cardInfo());
            } catch (OperationError e) {
                if (closed) {
                    log.info("Session closed, operation dropped");
                    return;
                }
                listener.onError(e.error, e.getMessage(), card == null ? null : cardInfo());
            }
        });
    }

    /**
     * Выписка: операции по счету карты показываются через интерфейс (onDialog), затем, если
     * слушатель задан, ему уходит остаток.
     */
    public void statement(final CardModuleResultListener<OperationBalanceResult> listener) {
        start(() -> {
            try {
                CardData cd = readCard();
                if (listener != null) {
                    listener.onCardData(cd);
                }
                checkPin();
                online();
                OperationBalanceResult r = balanceResult();
                StringBuilder text = new StringBuilder();
                Map<String, Object> data = new HashMap<String, Object>();
                synchronized (CardModuleManager.class) {
                    for (String op : CardModuleManager.account(card.pan).operations) {
                        text.append(op).append('\n');
                    }
                    data.put("operations", text.toString());
                }
                data.put("balance", r.getBalance());
                final Object done = new Object();
                final boolean[] answered = new boolean[1];
                ui.onDialog(cd.getPan(), text.toString(), data, () -> {
                    synchronized (done) {
                        answered[0] = true;
                        done.notifyAll();
                    }
                });
                synchronized (done) {
                    while (!answered[0] && !cancelled) {
                        done.wait(200);
                    }
                }
                if (cancelled) {
                    throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
                }
                if (listener != null) {
                    listener.onResult(r, cardInfo());
                }
            } catch (OperationError e) {
                if (closed) {
                    log.info("Session closed, operation dropped");
                    return;
                }
                if (listener != null) {
                    listener.onError(e.error, e.getMessage(), card == null ? null : cardInfo());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Закрытие бизнес-дня: итоги дня в журнал, затем сессия закрывается.
     */
    public void closeBusinessDay() {
        start(() -> log.info("Business day closed: " + manager.closeDay()));
        closeSession(false);
    }

    /**
     * @throws IllegalStateException когда операция не выполняется
     */
    public void cancelOperation() {
        if (!running) {
            throw new IllegalStateException("No operation");
        }
        cancelled = true;
    }

    public void closeSession(boolean saveReverse) {
        if (closed) {
            return;
        }
        closed = true;
        cancelled = true;
        manager.sessionClosed(this, saveReverse);
        worker.submit(() -> {
            if (card != null && card.pin != null) {
                event(UserInterfaceEvent.TAKE_CARD);
                try {
                    Thread.sleep(Long.getLong("cardmodule.stub.delay", 0L));
                } catch (InterruptedException e) {
                    // карту забрали
                }
            }
            log.info("Session closed");
            event(UserInterfaceEvent.SESSION_CLOSED);
        });
        worker.shutdown();
    }

    private void start(final Runnable op) {
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
        cancelled = false;
        running = true;
        worker.submit(() -> {
            try {
                op.run();
            } catch (RuntimeException e) {
                log.error(e, e);
            } finally {
                running = false;
            }
        });
    }

    private void event(UserInterfaceEvent e) {
        try {
            ui.onEvent(e, null);
        } catch (RuntimeException ex) {
            log.error(ex, ex);
        }
    }

    private CardData readCard() throws OperationError {
        if (card == null) {
            long timeout = Long.getLong("cardmodule.stub.card-timeout", 60000L);
            long end = System.currentTimeMillis() + timeout;
            CardModuleManager.Card c = CardModuleManager.inserted();
            if (c == null) {
                event(UserInterfaceEvent.CARD_REQUIRE);
                waitClient();
                c = CardModuleManager.takeCard();
            }
            while (c == null) {
                if (cancelled) {
                    throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
                }
                if (System.currentTimeMillis() > end) {
                    throw new OperationError(CardModuleError.ERROR_TIMEOUT, null);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
                }
                c = CardModuleManager.takeCard();
            }
            if (manager.matches(3, c.pan)) {
                CardModuleManager.removeCard();
                event(UserInterfaceEvent.CARD_CAPTURED_BY_HOST);
                throw new OperationError(CardModuleError.ERROR_CARD_CAPTURED, null);
            }
            if (manager.matches(2, c.pan) || manager.hasFilter(1) && !manager.matches(1, c.pan)) {
                throw new OperationError(CardModuleError.ERROR_DECLINED, "Provider.card.host.card-not-accepted");
            }
            card = c;
            log.info("Card read: " + CardModuleManager.mask(card.pan));
        }
        String exp = new SimpleDateFormat("yyMM").format(expiry());
        return new CardData(CardModuleManager.mask(card.pan), isIin(),
                "B" + card.pan + "^CARDHOLDER^" + exp + "101", card.pan + "=" + exp + "101");
    }

    private void checkPin() throws OperationError {
        if (pinOk) {
            return;
        }
        checkCancel();
        event(UserInterfaceEvent.PIN_REQUIRE);
        waitClient();
        String pin = CardModuleManager.typedPin(card);
        StringBuilder mask = new StringBuilder();
        for (int i = 0; i < pin.length(); i++) {
            ui.onPinEdit(mask.append('*').toString());
        }
        checkCancel();
        synchronized (CardModuleManager.class) {
            CardModuleManager.Account a = CardModuleManager.account(card.pan);
            if (!pin.equals(card.pin)) {
                a.pinTries--;
                log.info("Wrong PIN, tries left " + a.pinTries);
                if (a.pinTries <= 0) {
                    CardModuleManager.removeCard();
                    manager.emergency("Card captured: " + CardModuleManager.mask(card.pan));
                    card = null;
                    event(UserInterfaceEvent.CARD_CAPTURED_BY_HOST);
                    throw new OperationError(CardModuleError.ERROR_CARD_CAPTURED, null);
                }
                event(a.pinTries == 1 ? UserInterfaceEvent.PIN_TRY_LEFT_1 : UserInterfaceEvent.PIN_TRY_LEFT_2);
                throw new OperationError(CardModuleError.ERROR_WRONG_PIN, null);
            }
            a.pinTries = 3;
        }
        pinOk = true;
    }

    private void online() throws OperationError {
        checkCancel();
        event(UserInterfaceEvent.ONLINE_REQUEST);
    }

    /**
     * Клиент вставляет карту, набирает ПИН, забирает карту: -Dcardmodule.stub.delay мс (0).
     */
    private void waitClient() throws OperationError {
        long end = System.currentTimeMillis() + Long.getLong("cardmodule.stub.delay", 0L);
        while (System.currentTimeMillis() < end) {
            checkCancel();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
            }
        }
    }

    private void checkCancel() throws OperationError {
        if (cancelled) {
            throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
        }
    }

    /**
     * Спросить у интерфейса сумму операции и дождаться ответа.
     */
    private FinanceOperation requireCash() throws OperationError {
        checkCancel();
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        ui.onCashRequire(isIin(), new AccountInfo(account(card.pan), manager.getCurrency()), new CashRequireListener() {
            public void onResult(FinanceOperation operation) {
                answer.set(operation);
            }

            public void onCancel() {
                answer.set(Boolean.FALSE);
            }
        });
        if (!(await(answer) instanceof FinanceOperation)) {
            throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
        }
        log.info("Cash require answered: " + answer.get());
        return (FinanceOperation) answer.get();
    }

    /**
     * Начатому переводу без карты получателя в данных операции - форма с полем FIELD_RECIPIENT;
     * ответ формы становится данными перевода.
     */
    @SuppressWarnings("unchecked")
    private void askRecipient() throws OperationError {
        if (transferData == null || recipient(transferData, card.pan) != null) {
            return;
        }
        checkCancel();
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        Map<String, String> form = new HashMap<String, String>();
        form.put(FIELD_RECIPIENT, "");
        ui.onInputForm(FORM_RECIPIENT, form, new InputFormListener() {
            public void onData(Map<String, String> data) {
                answer.set(data);
            }

            public void onCancel() {
                answer.set(Boolean.FALSE);
            }

            public void onBack() {
                answer.set(Boolean.FALSE);
            }
        });
        if (!(await(answer) instanceof Map)) {
            throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
        }
        transferData = new OperationData((Map<String, String>) answer.get());
        log.info("Recipient entered: " + CardModuleManager.mask(String.valueOf(transferData.getData().get(FIELD_RECIPIENT))));
    }

    /**
     * Ждать ответа интерфейса; отмена операции прерывает ожидание.
     */
    private Object await(AtomicReference<Object> answer) throws OperationError {
        while (answer.get() == null) {
            if (cancelled) {
                throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new OperationError(CardModuleError.ERROR_USER_CANCEL, null);
            }
        }
        return answer.get();
    }

    private OperationTransferResult doTransfer(FinanceOperation fo, int stan) throws OperationError {
        String to = recipient(transferData, card.pan);
        if (to == null) {
            throw new OperationError(CardModuleError.ERROR_DECLINED, "Provider.card.host.no-recipient");
        }
        long amount = fo.getAmount();
        long credit = fo.getAmount() - fo.getCommission();
        synchronized (CardModuleManager.class) {
            CardModuleManager.Account a = CardModuleManager.account(card.pan);
            if (a.balance < amount) {
                throw new OperationError(CardModuleError.ERROR_DECLINED, "Provider.card.host.no-funds");
            }
            a.balance -= amount;
            a.operations.add("transfer -" + amount);
            CardModuleManager.account(to).balance += credit;
            CardModuleManager.account(to).operations.add("transfer +" + credit);
            log.info("Transfer " + amount + ": " + CardModuleManager.mask(card.pan) + " balance " + a.balance + ", "
                    + CardModuleManager.mask(to) + " balance " + CardModuleManager.account(to).balance);
        }
        manager.booked(new CardModuleManager.Operation(card.pan, amount, to, credit));
        transferData = null;
        return new OperationTransferResult(rrn(stan), auth(amount, stan), stan(stan), terminal(), merchant(fo), currency(fo),
                fee(), CardModuleManager.mask(to));
    }

    private static String recipient(OperationData data, String own) {
        String to = null;
        if (data != null && data.getData() != null) {
            for (String v : data.getData().values()) {
                if (v != null && v.matches("\\d{13,19}") && !v.equals(own)) {
                    to = v;
                }
            }
        }
        return to;
    }

    private OperationBalanceResult balanceResult() {
        int stan = manager.nextStan();
        long balance;
        synchronized (CardModuleManager.class) {
            balance = CardModuleManager.account(card.pan).balance;
        }
        return new OperationBalanceResult(rrn(stan), auth(balance, stan), stan(stan), terminal(),
                manager.getSetting("merchant-id", ""), manager.getCurrency(), balance);
    }

    private CardInfo cardInfo() {
        return new CardInfo(CardModuleManager.mask(card.pan), new PanHash(card.pan), isIin(), null,
                new SimpleDateFormat("MM/yy").format(expiry()),
                terminal(), new AccountInfo(account(card.pan), manager.getCurrency()));
    }

    /**
     * Номер счета карты в банке (20 цифр, из номера карты).
     */
    private static String account(String pan) {
        return String.format("40817810%012d", Math.abs((long) pan.hashCode()));
    }

    private static Date expiry() {
        return new Date(System.currentTimeMillis() + 2L * 365 * 24 * 3600 * 1000);
    }

    private boolean isIin() {
        return manager.hasFilter(0) ? manager.matches(0, card.pan) : card.pan.startsWith(manager.getSetting("bin", "-"));
    }

    private Amount fee() {
        return new Amount(Long.parseLong(manager.getSetting("deposit-fee", "0")), manager.getCurrency());
    }

    private String terminal() {
        return manager.getSetting("terminal-id", "");
    }

    private String merchant(FinanceOperation fo) {
        return fo.getMerchantId() != null ? fo.getMerchantId() : manager.getSetting("merchant-id", "");
    }

    private ru.torteza.cards.v2.connector.model.Currency currency(FinanceOperation fo) {
        return fo.getCurrency() != null ? fo.getCurrency() : manager.getCurrency();
    }

    private static String stan(int stan) {
        return String.format("%06d", stan);
    }

    private static String rrn(int stan) {
        return new SimpleDateFormat("yyDDD").format(new Date()) + String.format("%07d", stan);
    }

    private String auth(long amount, int stan) {
        return String.format("%06d", Math.abs((card.pan + ":" + amount + ":" + stan).hashCode()) % 1000000);
    }
}
