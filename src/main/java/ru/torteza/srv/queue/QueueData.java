/*
 * Holds the serializable state of the persistent queue, written as one object by Queue. It has one
 * financial list of payments and collections in arrival order, per-kind report lists created on
 * first access, single values by name, and the server lock flag. The class does no locking of its
 * own and relies on Queue's synchronized methods; the getters return the live collections, which
 * Queue changes in place.
 */
package ru.torteza.srv.queue;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.Operation;

/**
 * Сохраняемое содержимое очереди: финансовая очередь (платежи, групповые платежи, инкассации - в
 * порядке поступления), прочие отчеты по видам и признак блокировки сервером.
 */
public class QueueData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds Operation, GroupOperation and MoneyCollection objects in arrival order.
     */
    private final LinkedList<Object> financialQueue = new LinkedList<Object>();
    private final HashMap<String, LinkedList<Object>> reports = new HashMap<String, LinkedList<Object>>();
    private final HashMap<String, Object> values = new HashMap<String, Object>();
    private boolean remoteLock;

    public LinkedList<Object> getFinancialQueue() {
        return financialQueue;
    }

    /**
     * Список отчетов одного вида (создается при первом обращении).
     */
    public LinkedList<Object> getReports(String kind) {
        // Lazy creation means any kind ever asked for stays as a key, possibly with an empty list.
        LinkedList<Object> list = reports.get(kind);
        if (list == null) {
            list = new LinkedList<Object>();
            reports.put(kind, list);
        }
        return list;
    }

    /**
     * Отчеты, хранимые одним значением (последнее заменяет прежнее).
     */
    public HashMap<String, Object> getValues() {
        return values;
    }

    public int getSize() {
        return financialQueue.size();
    }

    /**
     * Возраст самой старой финансовой записи в мс (0 - очередь пуста).
     */
    public long getAge() {
        // Long.MAX_VALUE marks that no dated record was found; records of other types or with a
        // null date are ignored.
        long oldest = Long.MAX_VALUE;
        for (Object o : financialQueue) {
            Date d = null;
            if (o instanceof Operation) {
                d = ((Operation) o).getDate();
            } else if (o instanceof MoneyCollection) {
                d = ((MoneyCollection) o).getDate();
            }
            if (d != null && d.getTime() < oldest) {
                oldest = d.getTime();
            }
        }
        // For an oldest record 5 minutes old the result is 300000; a date in the future gives 0,
        // not a negative age.
        return oldest == Long.MAX_VALUE ? 0 : Math.max(0, System.currentTimeMillis() - oldest);
    }

    public boolean isRemoteLock() {
        return remoteLock;
    }

    public void setRemoteLock(boolean remoteLock) {
        this.remoteLock = remoteLock;
    }

    @Override
    public String toString() {
        // Prints only counts and keys, so the log stays short even when the queue is large.
        return "financial=" + financialQueue.size() + ", reports=" + reports.keySet() + ", values=" + values.keySet() + ", remoteLock=" + remoteLock;
    }
}
