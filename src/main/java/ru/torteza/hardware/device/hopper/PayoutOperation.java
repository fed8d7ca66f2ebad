/*
 * Describes one payout request: the sum to pay, the sum that was put in, and the listener for
 * dispense callbacks. It is passed to IHopper.payout. Values are set once in the constructor and
 * only read afterward.
 */
package ru.torteza.hardware.device.hopper;

public class PayoutOperation {

    private int sumPayout;
    private int sumInput;

    private DispenseListener listener;

    public PayoutOperation(int sumPayout, int sumInput, DispenseListener listener) {
        this.sumPayout = sumPayout;
        this.sumInput = sumInput;
        this.listener = listener;
    }

    public DispenseListener getListener() {
        return listener;
    }

    public int getSumPayout() {
        return sumPayout;
    }

    public int getSumInput() {
        return sumInput;
    }

    /**
     * The listener is printed through its own toString, and null prints as "null".
     */
    @Override
    public String toString() {
        return "PayoutOperation{" +
                "sumPayout=" + sumPayout +
                ", sumInput=" + sumInput +
                ", listener=" + listener +
                '}';
    }
}
