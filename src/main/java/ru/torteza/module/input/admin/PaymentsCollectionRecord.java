/*
 * An immutable row value (type, date, id, sum) whose natural order is by date, newest first, with
 * records that have no date placed last.
 */
package ru.torteza.module.input.admin;

import java.util.Date;

import ru.torteza.cash.Sum;

/**
 * Строка таблицы платежей и инкассаций сервисного меню; новые записи идут первыми.
 */
public class PaymentsCollectionRecord implements Comparable<PaymentsCollectionRecord> {

    private final String type;
    private final Date date;
    private final String id;
    private final Sum sum;

    public PaymentsCollectionRecord(String type, Date date, String id, Sum sum) {
        this.type = type;
        this.date = date;
        this.id = id;
        this.sum = sum;
    }

    public String getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public Sum getSum() {
        return sum;
    }

    /**
     * Reverses the date comparison so newer records come first. A null date ranks after any dated
     * record, and two nulls compare equal, e.g. [null, older, newer] sorts to [newer, older,
     * null].
     */
    public int compareTo(PaymentsCollectionRecord o) {
        if (date == null || o.date == null) {
            return date == o.date ? 0 : (date == null ? 1 : -1);
        }
        return o.date.compareTo(date);
    }
}
