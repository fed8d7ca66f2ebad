/*
 * Holds one status reading from the device: a bit field of flags, a mode and submode, and two
 * error codes, with constants for the flag bits and the mode and submode values. Equality and
 * hashing use all five fields, so two readings are equal only when every field matches, which lets
 * callers detect a change or use readings as map keys. toString shows flags and both error codes
 * in hex.
 */
package ru.torteza.hardware.proto.shtihm;

public class Status {

    /**
     * Flags are tested bitwise against getFlags(); for example, flags 0x82 has both
     * FLAG_PAPER_NEAR_END (0x02) and FLAG_PAPER_END (0x80) set.
     */
    public static final int FLAG_PAPER_NEAR_END = 0x02;
    public static final int FLAG_PAPER_END = 0x80;
    public static final int FLAG_HEAD = 0x200;

    public static final int MODE_PRINTER_WORK = 0;
    public static final int MODE_DATA_OUT = 1;
    public static final int MODE_CNANGE_OPEN_24H_NOT_END = 2;
    public static final int MODE_CNANGE_OPEN_24H_END = 3;
    public static final int MODE_CNANGE_CLOSE = 4;
    public static final int MODE_BLOCK = 5;
    public static final int MODE_WAIT_DATE = 6;
    public static final int MODE_DECIMAL_POINT = 7;
    public static final int MODE_OPEN_DOC = 8;

    public static final int SUBMODE_WORK = 0;
    public static final int SUBMODE_PAP_OUT_PASSIVE = 1;
    public static final int SUBMODE_PAP_OUT_ACTIVE = 2;
    public static final int SUBMODE_PRINT_CONTINUE = 3;
    public static final int SUBMODE_PRINT_FR = 4;
    public static final int SUBMODE_PRINT_OP = 5;
    private int flags;
    private int mode;
    private int subMode;
    private int errFp;
    private int errEklz;

    public int getErrEklz() {
        return errEklz;
    }

    public void setErrEklz(int errEklz) {
        this.errEklz = errEklz;
    }

    public int getErrFp() {
        return errFp;
    }

    public void setErrFp(int errFp) {
        this.errFp = errFp;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSubMode() {
        return subMode;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Status) {
            Status s = (Status) obj;
            return (errEklz == s.errEklz
                    && errFp == s.errFp
                    && flags == s.flags
                    && mode == s.mode
                    && subMode == s.subMode);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the standard multiplier-31 combination over the same five fields as equals, so
        // equal readings hash alike; for example, flags 1 with all other fields 0 gives 31^4 =
        // 923521.
        int h = flags;
        h = 31 * h + mode;
        h = 31 * h + subMode;
        h = 31 * h + errFp;
        h = 31 * h + errEklz;
        return h;
    }

    @Override
    public String toString() {
        // %02x pads to at least two hex digits, so 2 prints as 0x02 and FLAG_HEAD 0x200 prints as
        // 0x200.
        return "Status[flags="+String.format("0x%02x", flags)+",mode="+mode+",submode="+subMode+",err-fm="+String.format("0x%02x", errFp)+",err-eklz="+String.format("0x%02x", errEklz)+"]";
    }
}
