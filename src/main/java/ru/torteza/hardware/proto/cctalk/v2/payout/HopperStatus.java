/*
 * Four counters from one hopper status reply, built by HopperApi.requestHopperStatus from reply
 * bytes 0 to 3 in constructor order. equals and hashCode both use all four counters, so two
 * readings with identical counts compare equal.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

public class HopperStatus {
    private int eventCount;
    private int payoutCoinsRemaining;
    private int coinsPaid;
    private int coinsUnpaid;

    public HopperStatus(int eventCount, int payoutCoinsRemaining, int coinsPaid, int coinsUnpaid) {
        this.eventCount = eventCount;
        this.payoutCoinsRemaining = payoutCoinsRemaining;
        this.coinsPaid = coinsPaid;
        this.coinsUnpaid = coinsUnpaid;
    }

    public int getCoinsPaid() {
        return coinsPaid;
    }

    public int getCoinsUnpaid() {
        return coinsUnpaid;
    }

    public int getEventCount() {
        return eventCount;
    }

    public int getPayoutCoinsRemaining() {
        return payoutCoinsRemaining;
    }

    @Override
    public String toString() {
        return "HopperStatus{" +
                "eventCount=" + eventCount +
                ", payoutCoinsRemaining=" + payoutCoinsRemaining +
                ", coinsPaid=" + coinsPaid +
                ", coinsUnpaid=" + coinsUnpaid +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Equality requires exactly the same class, so a subclass instance never equals a
        // HopperStatus, and all four counters must match.
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final HopperStatus other = (HopperStatus) obj;
        if (this.eventCount != other.eventCount)
            return false;
        if (this.payoutCoinsRemaining != other.payoutCoinsRemaining)
            return false;
        if (this.coinsPaid != other.coinsPaid)
            return false;
        if (this.coinsUnpaid != other.coinsUnpaid)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the counters in constructor order with multiplier 37 from seed 5, so equal objects
        // hash alike; all counters zero gives 5 × 37^4 = 9370805.
        int hash = 5;
        hash = 37 * hash + this.eventCount;
        hash = 37 * hash + this.payoutCoinsRemaining;
        hash = 37 * hash + this.coinsPaid;
        hash = 37 * hash + this.coinsUnpaid;
        return hash;
    }
}
