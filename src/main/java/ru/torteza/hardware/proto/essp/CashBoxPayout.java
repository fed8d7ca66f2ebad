package ru.torteza.hardware.proto.essp;

import java.util.List;

/**
 * Reply to "cashbox payout operation data": what went to the cashbox per denomination, and the
 * number of coins the device could not recognise.
 */
public class CashBoxPayout {

    private List<Payout> payouts;
    private int unknown;

    public CashBoxPayout(List<Payout> payouts, int unknown) {
        this.payouts = payouts;
        this.unknown = unknown;
    }

    public List<Payout> getPayouts() {
        return payouts;
    }

    @Override
    public String toString() {
        return "CashBoxPayout{" + "payouts=" + payouts + ", unknown=" + unknown + '}';
    }
}
