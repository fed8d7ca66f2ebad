/*
 * Wraps a device status flag word. `LeoKkm` reads it through `Api.getStatus` and decides from it
 * whether to cancel receipts, register the operator, open a shift or close reports. Each constant
 * is a single-bit mask; bits 2 and 6 to 10 have none here.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

public class Status {

    public static final int LOCKED = 1 << 0;
    public static final int SHIFT_OPEN = 1 << 1;
    public static final int FISC_DOC_OPEN = 1 << 3;
    public static final int DOC_OPEN = 1 << 4;
    public static final int OPER_REG = 1 << 5;

    public static final int FISCALIZED = 1 << 11;
    public static final int PAPER_NEAR_END = 1 << 12;
    public static final int PAPER_END = 1 << 13;
    public static final int COVER_OPEN = 1 << 14;
    public static final int BUSY = 1 << 15;


    private final int flags;

    /**
     * For example, flags 0x0022 sets bits 1 and 5, so `isShiftOpen` and `isOperatorReg` are true
     * and the other checks are false.
     */
    public Status(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isOperatorReg() {
        return (flags & OPER_REG) != 0;
    }

    public boolean isPaperEnd() {
        return (flags & PAPER_END) != 0;
    }

    public boolean isPaperNearEnd() {
        return (flags & PAPER_NEAR_END) != 0;
    }

    public boolean isCoverOpen() {
        return (flags & COVER_OPEN) != 0;
    }

    public boolean isDocOpen() {
        return (flags & DOC_OPEN) != 0;
    }

    public boolean isFiscDocOpen() {
        return (flags & FISC_DOC_OPEN) != 0;
    }

    public boolean isShiftOpen() {
        return (flags & SHIFT_OPEN) != 0;
    }

    public boolean isLocked() {
        return (flags & LOCKED) != 0;
    }

    /**
     * Lists the bundle names of all set bits from `Msg` followed by the hex word, as written to
     * the log by `LeoKkm`.
     */
    public String asStr() {
        return Msg.getStatus(flags);
    }

    @Override
    public String toString() {
        return "Status{" +
                "flags=" + flags +
                '}';
    }
}
