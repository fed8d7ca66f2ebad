/*
 * Immutable inclusive span of numbers [begin, end] tied to one service code, ordered and searched
 * through RangeComparator.
 */
package ru.torteza.services.identify.range;

/**
 * Диапазон номеров [begin, end] одного оператора.
 */
class Range {

    private final int begin;
    private final int end;
    /**
     * Stored as a short, matching the short type that MobileIdentifier.getOperator returns.
     */
    private final short service;

    Range(int begin, int end, short service) {
        this.begin = begin;
        this.end = end;
        this.service = service;
    }

    int getBegin() {
        return begin;
    }

    int getEnd() {
        return end;
    }

    short getService() {
        return service;
    }
}
