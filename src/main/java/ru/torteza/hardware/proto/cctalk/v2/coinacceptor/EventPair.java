package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

/**
 * One event of the buffered credit reply: result A (credit code, 0 for an error event) and
 * result B (sorter path, or the error code).
 */
public class EventPair {
    private final int resultA;
    private final int resultB;

    public EventPair(int resultA, int resultB) {
        this.resultA = resultA;
        this.resultB = resultB;
    }

    public int getResultA() {
        return resultA;
    }

    public int getResultB() {
        return resultB;
    }

    @Override
    public String toString() {
        return "EventPair{" + "resultA=" + resultA + ", resultB=" + resultB + '}';
    }
}
