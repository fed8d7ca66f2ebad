/*
 * STAND-IN for the e-card transport module (not in the code): it tops up transport e-cards. The
 * kiosk answers it as its AnswerListener: onPayment(sum) asks the client to present the card for
 * writing (event 5 to the TPOListener), onAction("Enter") writes the sum to the card and answers
 * onResult, onAction("Cancel") drops the operation. It keeps each card's balance in memory and
 * writes nothing under the MPPK folder.
 * A card is presented by the setting -Decard.stub.card=<number>:<balance in minor units> or, in a
 * test, by TransportModule.presentCard(number, balance) / removeCard(). Without a card, "Enter"
 * answers onError.
 */
package ru.torteza.ecard;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.ecard.model.Detail;

public class TransportModule implements AnswerListener {

    private static String card;
    private static final Map<String, Long> balances = new HashMap<String, Long>();

    public static synchronized void presentCard(String number, long balance) {
        card = number;
        balances.put(number, balance);
    }

    public static synchronized void removeCard() {
        card = null;
    }

    public static synchronized long getBalance(String number) {
        Long b = balances.get(number);
        return b == null ? 0 : b;
    }

    private static synchronized String currentCard() {
        if (card == null) {
            String s = System.getProperty("ecard.stub.card");
            if (s != null) {
                String[] p = s.split(":");
                card = p[0];
                if (!balances.containsKey(card)) {
                    balances.put(card, p.length > 1 ? Long.parseLong(p[1]) : 0L);
                }
            }
        }
        return card;
    }

    private final String mppkPath;
    private final Logger log;
    private TPOListener listener;
    private Integer sum;

    public TransportModule(String mppkPath, Logger log) {
        this.mppkPath = mppkPath;
        this.log = log;
        log.info("Transport module, MPPK " + mppkPath);
    }

    public void setListener(TPOListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPayment(int sum) {
        this.sum = sum;
        log.info("Payment " + sum + ", present card for write");
        String c = currentCard();
        listener.onEvent(5, new Detail(c, c == null ? 0 : getBalance(c), sum), this);
    }

    @Override
    public void onAction(String action) {
        log.info("Action " + action);
        if ("Enter".equals(action) && sum != null) {
            String c = currentCard();
            if (c == null) {
                listener.onError(1, "No card");
                return;
            }
            long balance;
            synchronized (TransportModule.class) {
                balance = getBalance(c) + sum;
                balances.put(c, balance);
            }
            log.info("Card " + c + " written: +" + sum + ", balance " + balance);
            Detail d = new Detail(c, balance, sum);
            sum = null;
            listener.onResult(d);
        } else if ("Cancel".equals(action)) {
            sum = null;
        }
    }
}
