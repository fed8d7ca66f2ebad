package ru.torteza.hardware.proto.essp;

/**
 * A count of one denomination, as sent in and read from payout and cashbox commands.
 */
public class Payout {

    private int count;
    private Banknote coin;

    public Payout(int count, Banknote coin) {
        this.count = count;
        this.coin = coin;
    }

    public int getCount() {
        return count;
    }

    public Banknote getCoin() {
        return coin;
    }

    @Override
    public String toString() {
        return "Payout{" + "count=" + count + ", coin=" + coin + '}';
    }
}
