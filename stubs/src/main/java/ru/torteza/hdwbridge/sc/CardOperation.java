/*
 * STAND-IN for the hardware bridge library (not in the code): an operation on a smart card, the
 * sum in minor units and the parameters to write.
 */
package ru.torteza.hdwbridge.sc;

import java.util.Map;

public class CardOperation {

    private final int sum;
    private final Map<String, String> params;

    public CardOperation(int sum, Map<String, String> params) {
        this.sum = sum;
        this.params = params;
    }

    public int getSum() {
        return sum;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "CardOperation[sum=" + sum + ", params=" + params + "]";
    }
}
