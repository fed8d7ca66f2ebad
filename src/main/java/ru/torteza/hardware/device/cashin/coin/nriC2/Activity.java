/*
 * Decodes one coin-changer poll event from one or two raw bytes into a typed, immutable value. The
 * constructor tests the high bits of the first byte in order (0x80, then 0x40, then 0x20) and
 * stores the decoded fields in three generic slots, x, y and z. Each getter returns its slot only
 * when the activity type carries that field, and -1 otherwise. Equality and hashing cover the type
 * and all three slots, so a decoded event can be compared with the prebuilt constants.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

public final class Activity {
    public static final int ACTIVITY_TYPE_COINT_DISPENSED_MANUALLY = 0x80;

    public static final int ACTIVITY_TYPE_COINT_DEPOSITED = 0x40;

    public static final int ACTIVITY_TYPE_SLUG = 0x20;

    public static final int ACTIVITY_TYPE_STATUS = 0x00;

    public static final int STATUS_ESCROW_REQUEST = 0x01;
    public static final int STATUS_CHANGER_PAYOUT_BUSY = 0x02;
    public static final int STATUS_NO_CREDIT = 0x03;
    public static final int STATUS_DEFECTIVE_TUBE_SENSOR = 0x04;
    public static final int STATUS_DEFECTIVE_DOUBLE_ARRIVAL = 0x05;
    public static final int STATUS_ACCEPTOR_UNPLUGGED = 0x06;
    public static final int STATUS_TUBE_JAM = 0x07;
    public static final int STATUS_ROM_CHECKSUM_ERROR = 0x08;
    public static final int STATUS_COINT_ROUTING_ERROR = 0x09;
    public static final int STATUS_CHANGER_BUSY = 0x0A;
    public static final int STATUS_CHANGER_WAS_RESET = 0x0B;
    public static final int STATUS_COIN_JAM = 0x0C;
    public static final int STATUS_POSSIBLE_CREDITED_COIN_REMOVAL = 0x0D;

    public static final int COIN_ROUTING_CASH_BOX = 0;
    public static final int COIN_ROUTING_TUBES = 1;
    public static final int COIN_ROUTING_NOT_USED = 2;
    public static final int COIN_ROUTING_REJECTED = 3;

    /**
     * Both prebuilt events decode as status type, because the first argument is below 0x20, with x
     * equal to the code. So equals matches any polled event with the same status byte.
     */
    public static final Activity CHANGER_PAYOUT_BUSY_ACTIVITY = new Activity(STATUS_CHANGER_PAYOUT_BUSY,
            STATUS_CHANGER_PAYOUT_BUSY);

    public static final Activity CHANGER_WAS_RESET_ACTIVITY = new Activity(STATUS_CHANGER_WAS_RESET,
            STATUS_CHANGER_WAS_RESET);

    /**
     * What each slot holds depends on the type. x holds the coin type, slug count or status code;
     * y holds the coin count or routing; z holds the second byte.
     */
    private final int activityType;
    private final int x;
    private final int y;
    private final int z;

    public Activity(int barg1, int barg2) {
        // Order matters here. A byte such as 0xC3 has both 0x80 and 0x40 set and is decoded only
        // as a manual dispense. A byte passed in as a negative value still has these bits, so its
        // sign does not change the branch.
        if ((barg1 & 0x80) != 0) {
            // coin is dispensed manualy
            activityType = ACTIVITY_TYPE_COINT_DISPENSED_MANUALLY;

            // For 0xA2, x = 2 (the coin type) and y = (0x20) >> 4 = 2 coins dispensed.
            x = barg1 & 0x0F;
            y = (barg1 & 0x70) >> 4;
            z = barg2;
        } else if ((barg1 & 0x40) != 0) {
            activityType = ACTIVITY_TYPE_COINT_DEPOSITED;

            // For 0x53, x = 3 (the coin type) and y = 1, which matches COIN_ROUTING_TUBES.
            x = barg1 & 0x0F;
            y = (barg1 & 0x30) >> 4;
            z = barg2;
        } else if ((barg1 & 0x20) != 0) {
            // slug
            activityType = ACTIVITY_TYPE_SLUG;

            // For 0x25, x = 5 slugs. y and z stay zero, so events with equal slug counts compare
            // equal.
            x = barg1 & 0x1F;
            y = 0;
            z = 0;
        } else {
            // status
            activityType = ACTIVITY_TYPE_STATUS;

            // The whole byte is kept, so 0x0B reads back from getStatus as
            // STATUS_CHANGER_WAS_RESET.
            x = barg1;
            y = 0;
            z = 0;
        }

    }

    public int getActivityType() {
        return activityType;
    }

    public int getNumberOfCoinsDispenced() {
        return (activityType == ACTIVITY_TYPE_COINT_DISPENSED_MANUALLY) ? y : -1;
    }

    /**
     * Returns -1 for slug and status events, which carry no coin type.
     */
    public int getCoinType() {
        return ((activityType == ACTIVITY_TYPE_COINT_DISPENSED_MANUALLY)
                || (activityType == ACTIVITY_TYPE_COINT_DEPOSITED)) ? x : -1;
    }

    public int getNumberOfCoinsInTube() {
        return ((activityType == ACTIVITY_TYPE_COINT_DISPENSED_MANUALLY)
                || (activityType == ACTIVITY_TYPE_COINT_DEPOSITED)) ? z : -1;
    }

    /**
     * Routing is decoded only for deposits. A manual dispense keeps its coin count in the same
     * slot y, so this guard keeps the two meanings apart.
     */
    public int getCoinRouting() {
        return (activityType == ACTIVITY_TYPE_COINT_DEPOSITED) ? y : -1;
    }

    public int getStatus() {
        return (activityType == ACTIVITY_TYPE_STATUS) ? x : -1;
    }

    public int getNumberOfSlugs() {
        return (activityType == ACTIVITY_TYPE_SLUG) ? x : -1;
    }

    @Override public int hashCode() {
        int hash = 7;
        hash = 97 * hash + this.activityType;
        hash = 97 * hash + this.x;
        hash = 97 * hash + this.y;
        hash = 97 * hash + this.z;
        return hash;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final Activity other = (Activity) obj;
        if (this.activityType != other.activityType) { return false; }
        if (this.x != other.x) { return false; }
        if (this.y != other.y) { return false; }
        if (this.z != other.z) { return false; }
        return true;
    }

    @Override public String toString() {
        return "CoinAcceptorMDBStatus{" + "activityType=" + activityType + ", x=" + x + ", y=" + y + ", z=" + z + '}';
    }
}
