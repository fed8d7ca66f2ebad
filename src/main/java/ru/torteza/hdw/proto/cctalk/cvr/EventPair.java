package ru.torteza.hdw.proto.cctalk.cvr;

/**
 * One event of a buffered credit reply: result A (credit code, 0 for an error event) and
 * result B (sorter path, or the error code).
 */
public class EventPair {
    private final int resultA;
    private final int resultB;

    public EventPair(int resultA, int resultB) {
        this.resultA = resultA;
        this.resultB = resultB;
    }

    @Override
    public String toString() {
        return "EventPair{" + "resultA=" + resultA + ", resultB=" + resultB + '}';
    }
}
