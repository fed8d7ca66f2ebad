/*
 * Keeps a count of consecutive errors for each address, in insertion order. Every method is
 * synchronized on the instance, so calls from several threads all see one consistent map.
 */
package ru.torteza.srv.connector.selector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Выбор адреса сервера: первый адрес без ошибок, а если ошибки у всех - адрес с наименьшим
 * числом ошибок подряд. Успешный обмен сбрасывает счетчик ошибок адреса.
 */
public class AddressSelector<T> {

    /**
     * Insertion order breaks ties in getAddress in favour of the address added first.
     */
    private final Map<T, Integer> errors = new LinkedHashMap<T, Integer>();

    public synchronized void addAddress(T address) {
        if (!errors.containsKey(address)) {
            errors.put(address, 0);
        }
    }

    /**
     * The strict less-than keeps the first of equal counts. With counts A=2, B=1, C=1 it returns
     * B. With no addresses it returns null.
     */
    public synchronized T getAddress() {
        T best = null;
        int min = Integer.MAX_VALUE;
        for (Map.Entry<T, Integer> e : errors.entrySet()) {
            if (e.getValue() < min) {
                min = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    public synchronized void updateState(T address, boolean error) {
        if (!errors.containsKey(address)) {
            return;
        }
        // Addresses never added are ignored. Example: A at 2 goes to 3 after an error and back to
        // 0 after a success.
        errors.put(address, error ? errors.get(address) + 1 : 0);
    }

    public synchronized int getErrorCount(T address) {
        Integer c = errors.get(address);
        return c == null ? 0 : c;
    }

    public synchronized List<T> getErrorAddresses() {
        List<T> list = new ArrayList<T>();
        for (Map.Entry<T, Integer> e : errors.entrySet()) {
            if (e.getValue() > 0) {
                list.add(e.getKey());
            }
        }
        return list;
    }
}
