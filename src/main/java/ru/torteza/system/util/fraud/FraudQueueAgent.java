/*
 * Runs as a background loop that drains FraudQueue to the server through ClientInterface, pausing
 * five seconds between passes. Each pass first reports the combined local and client-side queues
 * to the registered listeners. It then sends plain operations, group operations and money
 * collections, in that order, deleting from FraudQueue only the items the client accepted. When
 * CashManager reports offline fraud errors, pending operations go out at once with the fraud
 * blocking flag; otherwise each one waits until its fraud rule's send timeout has passed. The loop
 * ends on interrupt and closes the queue.
 */
package ru.torteza.system.util.fraud;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import ru.torteza.application.QueueAgentListener;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.ThreadUtil;

public class FraudQueueAgent implements Runnable {

    private FraudQueue queue;
    private ClientInterface clientInterface;
    private Logger log;
    /**
     * Listeners are called in registration order, and adding the same listener twice has no
     * effect.
     */
    private LinkedHashSet<QueueAgentListener> agentListeners;

    public FraudQueueAgent(FraudQueue queue, ClientInterface clientInterface) {
        if (queue == null) {
            throw new IllegalArgumentException("Нуждаюсь в FraudQueue");
        }
        if (clientInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }

        this.queue = queue;
        this.clientInterface = clientInterface;
        agentListeners = new LinkedHashSet<>();
        log = Logger.getLogger("net");
        // With additivity off, "net" messages are not passed to the parent loggers' appenders.
        log.setAdditivity(false);
    }

    public void addAgentListener(QueueAgentListener listener) {
        if (listener != null) {
            agentListeners.add(listener);
        }
    }

    @Override
    public void run() {
        log.info("Start FraudQueueAgent thread ");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                processInfo();
                process();
                processGroup();
                processMoneyCollections();
                Thread.currentThread().sleep(5000);
            } catch (InterruptedException ex) {
                // sleep clears the interrupt status when it throws, so it is set again here to
                // make the while test end the loop.
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                log.error(ex, ex);
                ThreadUtil.sleep(10 * 1000);
            }
        }
        queue.close();
        log.info("Stop thread");
    }

    private void processInfo() {
        try {
            // ArrayUtils.addAll accepts null arrays and returns a copy of the other array, or null
            // when both are null, so listeners may receive null for any of the three.
            Operation[] operations = ArrayUtils.addAll(queue.getOperations(), clientInterface.getQueue().getOperations());
            GroupOperation[] groupOperations = ArrayUtils.addAll(queue.getGroupOperations(), clientInterface.getQueue().getGroupOperations());
            MoneyCollection[] moneyCollections = ArrayUtils.addAll(queue.getMoneyCollections(), clientInterface.getQueue().getMoneyCollections());
            for (QueueAgentListener qal : agentListeners) {
                qal.onPaymentsInfo(operations, groupOperations, moneyCollections);
            }
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    private void process() throws ConnectorException {
        Operation[] operations = queue.getOperations();
        if (operations != null && operations.length > 0) {
            int errors = CashManager.getDefaultInstance().getFraudOfflineErrorCount();
            // A positive count switches to sending every operation at once with the blocking flag,
            // ignoring the per-operation timeouts.
            if (errors > 0) {
                log.info("Ошибок купюроприемника " + errors + ", ставлю блокировку fraud");
                List<Operation> sent = new LinkedList<>();
                try {
                    for (Operation op : operations) {
                        // 0x40 - флаг блокировки fraud
                        op.setFlags(op.getFlags() | Operation.FLAG_FRAUD_BLOCKING);
                        clientInterface.process(op);
                        sent.add(op);
                    }
                } finally {
                    // The finally block deletes only what was sent before any failure. If the
                    // third of five sends throws, the first two leave the queue and the rest are
                    // retried on a later pass.
                    queue.deleteOperations(sent.toArray(new Operation[sent.size()]));
                }
            } else {
                List<Operation> opers = new LinkedList<>();
                try {
                    for (Operation op : operations) {
                        // getSendTimeout is multiplied by 1000, so an operation timed 12:00:00
                        // with timeout 30 is sent on the first pass after 12:00:30. An operation
                        // that is not yet due is skipped and stays queued, while later ones in the
                        // same batch can still be sent.
                        if (op.getFraudControlRule() == null
                                || System.currentTimeMillis() > op.getDate().getTime() + op.getFraudControlRule().getSendTimeout() * 1000) {
                            clientInterface.process(op);
                            opers.add(op);
                        }
                    }
                } finally {
                    queue.deleteOperations(opers.toArray(new Operation[opers.size()]));
                }
            }
        }
    }

    /**
     * Follows the same two paths as process, applied to group operations.
     */
    private void processGroup() throws ConnectorException {
        GroupOperation[] operations = queue.getGroupOperations();
        if (operations != null && operations.length > 0) {
            int errors = CashManager.getDefaultInstance().getFraudOfflineErrorCount();
            if (errors > 0) {
                log.info("Ошибок купюроприемника " + errors + ", ставлю блокировку fraud");
                List<GroupOperation> sent = new LinkedList<>();
                try {
                    for (GroupOperation gp : operations) {
                        // 0x40 - флаг блокировки fraud
                        gp.setFlags(gp.getFlags() | Operation.FLAG_FRAUD_BLOCKING);
                        clientInterface.process(gp);
                        sent.add(gp);
                    }
                } finally {
                    queue.deleteGroupOperations(sent.toArray(new GroupOperation[sent.size()]));
                }
            } else {
                List<GroupOperation> opers = new LinkedList<>();
                try {
                    for (GroupOperation op : operations) {
                        if (op.getFraudControlRule() == null
                                || System.currentTimeMillis() > op.getDate().getTime() + op.getFraudControlRule().getSendTimeout() * 1000) {
                            clientInterface.process(op);
                            opers.add(op);
                        }
                    }
                } finally {
                    queue.deleteGroupOperations(opers.toArray(new GroupOperation[opers.size()]));
                }
            }
        }
    }

    private void processMoneyCollections() throws ConnectorException {
        Operation[] ops = queue.getOperations();
        GroupOperation[] gops = queue.getGroupOperations();
        // Collections go out only when no operations or group operations lead the queue, so they
        // follow the financial operations queued before them.
        if ((ops == null || ops.length == 0)
                && (gops == null || gops.length == 0)) {
            MoneyCollection[] moneyCollections = queue.getMoneyCollections();
            List<MoneyCollection> sent = new LinkedList<>();
            try {
                if (moneyCollections != null && moneyCollections.length > 0) {
                    for (MoneyCollection mc : moneyCollections) {
                        clientInterface.sendMoneyCollection(mc);
                        sent.add(mc);
                    }
                }
            } finally {
                // As with operations, only the collections the client accepted before an exception
                // are deleted; the rest stay queued for the next pass.
                queue.deleteMoneyCollections(sent.toArray(new MoneyCollection[sent.size()]));
            }
        }

    }
}
