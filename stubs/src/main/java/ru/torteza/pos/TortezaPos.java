/*
 * STAND-IN for the POS terminal library (not in the code): the POS terminal with its own card
 * reader and PIN pad. It runs one payment job at a time on its own thread, tells the job's event
 * listener its steps (1 wait for card, 2 enter PIN, 3 online), keeps a balance per card and
 * answers the job's result listener: the amount is charged from the card's balance, the RRN,
 * auth code and slip are made from the job.
 * A card gets into the terminal by the setting -Dpos.stub.card=<pan>:<pin>:<balance in minor
 * units> (balance set the first time) or, in a test, by TortezaPos.insertCard(pan, pin, balance)
 * / removeCard(). The PIN typed: TortezaPos.enterPin(pin) (one per job, in order), else
 * -Dpos.stub.pin, else the card's own, typed -Dpos.stub.delay ms (0) after the PIN request. Without
 * a card it waits -Dpos.stub.card-timeout ms (60000).
 * -Dpos.stub.events=false makes a terminal that reports no events. Settings pos.stub.terminal-id
 * and pos.stub.merchant-id name the terminal.
 */
package ru.torteza.pos;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TortezaPos {

    private static final Logger log = Logger.getLogger("pos");

    private static String[] slot;
    private static final Map<String, Long> balances = new HashMap<String, Long>();
    private static final Deque<String> typedPins = new ArrayDeque<String>();

    public static synchronized void insertCard(String pan, String pin, long balance) {
        slot = new String[] {pan, pin};
        balances.put(pan, balance);
    }

    public static synchronized void removeCard() {
        slot = null;
    }

    public static synchronized void enterPin(String pin) {
        typedPins.add(pin);
    }

    public static synchronized long getBalance(String pan) {
        Long b = balances.get(pan);
        return b == null ? 0 : b;
    }

    private static synchronized String[] takeCard() {
        if (slot == null) {
            String s = System.getProperty("pos.stub.card");
            if (s != null) {
                String[] p = s.split(":");
                slot = new String[] {p[0], p[1]};
                if (!balances.containsKey(p[0])) {
                    balances.put(p[0], p.length > 2 ? Long.parseLong(p[2]) : 0L);
                }
            }
        }
        return slot;
    }

    private static synchronized String typedPin(String cardPin) {
        String pin = typedPins.poll();
        return pin != null ? pin : System.getProperty("pos.stub.pin", cardPin);
    }

    private volatile Thread job;
    private volatile boolean broken;
    private int stan;

    public boolean isEventsSupported() {
        return Boolean.parseBoolean(System.getProperty("pos.stub.events", "true"));
    }

    public synchronized void addPaymentJob(final CashlessOperation operation) throws TortezaPosException {
        if (job != null) {
            throw new TortezaPosException("Terminal is busy");
        }
        broken = false;
        final int n = ++stan;
        job = new Thread(new Runnable() {
            public void run() {
                try {
                    TortezaPos.this.run(operation, n);
                } finally {
                    job = null;
                }
            }
        }, "TortezaPosJob");
        job.setDaemon(true);
        job.start();
    }

    public BreakOperationModule getBreakOperationModule() {
        return new BreakOperationModule() {
            public void breakOperation() {
                broken = true;
            }
        };
    }

    private void event(CashlessOperation op, int e) {
        if (op.getEventListener() != null) {
            try {
                op.getEventListener().onEvent(e);
            } catch (RuntimeException ex) {
                log.error(ex, ex);
            }
        }
    }

    private void run(CashlessOperation op, int n) {
        PosResultListener.ErrorCause error = null;
        String[] card = takeCard();
        if (card == null) {
            event(op, 1);
            long end = System.currentTimeMillis() + Long.getLong("pos.stub.card-timeout", 60000L);
            while (card == null && !broken && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    broken = true;
                }
                card = takeCard();
            }
        }
        if (broken) {
            error = PosResultListener.ErrorCause.CANCELLED;
        } else if (card == null) {
            error = PosResultListener.ErrorCause.TIMEOUT;
        } else {
            event(op, 2);
            try {
                Thread.sleep(Long.getLong("pos.stub.delay", 0L));
            } catch (InterruptedException e) {
                broken = true;
            }
            if (!typedPin(card[1]).equals(card[1])) {
                error = PosResultListener.ErrorCause.WRONG_PIN;
            } else if (broken) {
                error = PosResultListener.ErrorCause.CANCELLED;
            } else {
                event(op, 3);
                synchronized (TortezaPos.class) {
                    long b = getBalance(card[0]);
                    if (b < op.getAmount()) {
                        error = PosResultListener.ErrorCause.DECLINED;
                    } else {
                        balances.put(card[0], b - op.getAmount());
                    }
                }
            }
        }
        if (error != null) {
            log.info("Payment job " + n + " failed: " + error);
            op.getResultListener().onError(error);
            return;
        }
        String pan = card[0].substring(0, 6) + "******" + card[0].substring(card[0].length() - 4);
        String rrn = new SimpleDateFormat("yyDDD").format(new Date()) + String.format("%07d", n);
        String auth = String.format("%06d", Math.abs((card[0] + ":" + op.getAmount() + ":" + n).hashCode()) % 1000000);
        String terminal = System.getProperty("pos.stub.terminal-id", "");
        String merchant = System.getProperty("pos.stub.merchant-id", "");
        String receipt = "TERMINAL " + terminal + "\nMERCHANT " + merchant + "\nCARD " + pan + "\nAMOUNT "
                + (op.getAmount() / 100) + "." + String.format("%02d", op.getAmount() % 100) + " " + op.getCurrency()
                + "\nRRN " + rrn + "\nAUTH " + auth + "\n";
        log.info("Payment job " + n + " done, rrn " + rrn);
        op.getResultListener().onSuccess(new CardPaymentResult(pan, auth, rrn, merchant, terminal, receipt));
    }
}
