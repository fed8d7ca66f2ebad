/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the module itself,
 * that is the card reader with its PIN pad and the link to the bank. It opens one session at a
 * time (CardModule), runs each operation of a session on the session's own thread and answers
 * through the listeners the kiosk hands it. The "bank" is kept here in memory: an account per
 * card with its balance and its operations; results (RRN, STAN, auth code, balance) are computed
 * from the request.
 *
 * A card gets into the reader in one of two ways:
 *  - a setting: -Dcardmodule.stub.card=<pan>:<pin>:<balance in minor units> puts that card in
 *    whenever the module asks for one and the reader is empty (its balance is set the first time);
 *  - a test: CardModuleManager.insertCard(pan, pin, balance), removeCard().
 * The PIN the client types on the PIN pad: CardModuleManager.enterPin(pin) (one per request, in
 * order), else -Dcardmodule.stub.pin, else the card's own PIN.
 * Without a card inserted the module sends CARD_REQUIRE and waits -Dcardmodule.stub.card-timeout ms
 * (60000) for one; the setting's card goes in -Dcardmodule.stub.delay ms (0) after the request,
 * the time the client also takes to type the PIN and to take the card.
 * Settings of the module (from CardModuleConfigurator): terminal-id, merchant-id, bin (the
 * module bank's card prefix), currency (digit code), currency-alpha, deposit-fee (minor units),
 * closeday.<mon..sun>=HH:mm.
 */
package ru.torteza.cards.v2.module;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.hdw.handling.DeviceStateListener;

public class CardModuleManager {

    private static final Logger log = Logger.getLogger("cardmodule");

    /** Карта в ридере */
    static class Card {
        final String pan;
        final String pin;

        Card(String pan, String pin) {
            this.pan = pan;
            this.pin = pin;
        }
    }

    /** Счет карты в банке */
    static class Account {
        long balance;
        int pinTries = 3;
        final List<String> operations = new ArrayList<String>();
    }

    /** Операция, которую можно сторнировать */
    static class Operation {
        final String pan;
        final long amount;
        final String toPan;
        final long toAmount;

        Operation(String pan, long amount, String toPan, long toAmount) {
            this.pan = pan;
            this.amount = amount;
            this.toPan = toPan;
            this.toAmount = toAmount;
        }
    }

    private static Card slot;
    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static final Deque<String> typedPins = new ArrayDeque<String>();

    public static synchronized void insertCard(String pan, String pin, long balance) {
        slot = new Card(pan, pin);
        account(pan).balance = balance;
        account(pan).pinTries = 3;
    }

    public static synchronized void removeCard() {
        slot = null;
    }

    public static synchronized void enterPin(String pin) {
        typedPins.add(pin);
    }

    public static synchronized long getBalance(String pan) {
        return account(pan).balance;
    }

    /** Карта, вставленная в ридер (без карты настройки) */
    static synchronized Card inserted() {
        return slot;
    }

    static synchronized Card takeCard() {
        if (slot == null) {
            String s = System.getProperty("cardmodule.stub.card");
            if (s != null) {
                String[] p = s.split(":");
                boolean known = accounts.containsKey(p[0]);
                slot = new Card(p[0], p[1]);
                if (!known) {
                    account(p[0]).balance = p.length > 2 ? Long.parseLong(p[2]) : 0;
                }
            }
        }
        return slot;
    }

    static synchronized String typedPin(Card card) {
        String pin = typedPins.poll();
        if (pin == null) {
            pin = System.getProperty("cardmodule.stub.pin", card.pin);
        }
        return pin;
    }

    static synchronized Account account(String pan) {
        Account a = accounts.get(pan);
        if (a == null) {
            a = new Account();
            accounts.put(pan, a);
        }
        return a;
    }

    private final Properties settings;
    private final CloseDaySchedule closeDaySchedule;
    private final Currency currency;
    private CardModule session;
    private Operation reversible;
    private int stan;
    private String[] panFilter = new String[4];
    private EmergencyEventListener emergencyListener;
    private long dayTotal;
    private int dayCount;

    public CardModuleManager(Properties settings) {
        this.settings = settings;
        currency = new Currency(settings.getProperty("currency", "643"), settings.getProperty("currency-alpha", "RUB"));
        CloseDaySchedule s = new CloseDaySchedule();
        boolean any = false;
        for (CloseDaySchedule.Day d : CloseDaySchedule.Day.values()) {
            String t = settings.getProperty("closeday." + d);
            if (t != null && t.contains(":")) {
                String[] hm = t.trim().split(":");
                s.setTime(d, new CloseDaySchedule.Time(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])));
                any = true;
            }
        }
        closeDaySchedule = any ? s : null;
    }

    /**
     * Запуск модуля: слушатели состояний ридера и ПИН-клавиатуры (их состояние у заглушки не
     * меняется) и слушатель аварийных событий.
     */
    public void start(DeviceStateListener readerListener, DeviceStateListener pinPadListener, EmergencyEventListener emergencyListener) {
        this.emergencyListener = emergencyListener;
        log.info("Card module started");
    }

    void emergency(String message) {
        EmergencyEventListener l = emergencyListener;
        if (l != null) {
            l.onEmergencyEvent(message);
        }
    }

    /**
     * Открыть сессию.
     * @throws IllegalStateException когда сессия уже открыта
     */
    public synchronized CardModule openSession(UserInterfaceEventListener listener) {
        if (session != null) {
            throw new IllegalStateException("Session is already open");
        }
        reversible = null;
        session = new CardModule(this, listener);
        log.info("Session opened");
        return session;
    }

    public synchronized CardModule getSession() {
        return session;
    }

    public synchronized boolean isReady() {
        return session == null;
    }

    /**
     * PAN-фильтр: списки префиксов через запятую - карты своего банка, принимаемые, отвергаемые и
     * задерживаемые (null или пусто - без ограничения).
     */
    public synchronized void setPanFilter(String iin, String valid, String invalid, String capture) {
        panFilter = new String[] {iin, valid, invalid, capture};
    }

    synchronized boolean matches(int list, String pan) {
        String l = panFilter[list];
        if (l == null) {
            return false;
        }
        for (String prefix : l.split("[,; ]+")) {
            if (!prefix.isEmpty() && pan.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean hasFilter(int list) {
        return panFilter[list] != null && !panFilter[list].trim().isEmpty();
    }

    public CloseDaySchedule getCloseDaySchedule() {
        return closeDaySchedule;
    }

    /**
     * Сторнировать последнюю операцию: последнюю финансовую операцию открытой сессии или, пока
     * не открыта новая сессия, последней закрытой. @return true, если сторно выполнено или
     * сторнировать нечего
     */
    public synchronized boolean reverse() {
        Operation op = reversible;
        reversible = null;
        if (op != null) {
            synchronized (CardModuleManager.class) {
                account(op.pan).balance += op.amount;
                account(op.pan).operations.add("reverse +" + op.amount);
                if (op.toPan != null) {
                    account(op.toPan).balance -= op.toAmount;
                    account(op.toPan).operations.add("reverse -" + op.toAmount);
                }
            }
            dayTotal -= op.amount;
            log.info("Reversed " + op.amount + " on " + mask(op.pan));
        }
        return true;
    }

    synchronized void sessionClosed(CardModule s, boolean saveReverse) {
        if (session == s) {
            session = null;
            log.info("Session closed, reverse data " + (saveReverse ? "saved" : "not saved"));
        }
    }

    synchronized void booked(Operation op) {
        reversible = op;
        dayTotal += op.amount;
        dayCount++;
    }

    synchronized String closeDay() {
        String r = "count=" + dayCount + ", total=" + dayTotal;
        dayCount = 0;
        dayTotal = 0;
        return r;
    }

    synchronized int nextStan() {
        return ++stan;
    }

    String getSetting(String key, String def) {
        return settings.getProperty(key, def);
    }

    Currency getCurrency() {
        return currency;
    }

    static String mask(String pan) {
        if (pan.length() < 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }
}
