/*
 * Holds one snapshot of device status: a flag bit set, a mode, a submode and two error codes, all
 * filled through setters. equals compares all five fields, and toString prints the flags and both
 * error codes in hex.
 */
package ru.torteza.hardware.proto.payonline;

public class Status
{
    /**
     * Single-bit masks for the flags field: bit 1, bit 7 and bit 9.
     */
    public static final int FLAG_PAPER_NEAR_END = 0b10;
    public static final int FLAG_PAPER_END = 0b10000000;
    public static final int FLAG_HEAD = 0b1000000000;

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
    public static final int SUBMODE_PRINT_FR =4;
    public static final int SUBMODE_PRINT_OP = 5;
    
                        


    private int flags;
    private int mode;

    private int subMode;

    private int errFp;
    private int errEklz;

    public int getErrEklz()
    {
        return errEklz;
    }

    public void setErrEklz(int errEklz)
    {
        this.errEklz = errEklz;
    }

    public int getErrFp()
    {
        return errFp;
    }

    public void setErrFp(int errFp)
    {
        this.errFp = errFp;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getSubMode()
    {
        return subMode;
    }

    public void setSubMode(int submode)
    {
        this.subMode = submode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Status)
        {
            Status s = (Status)obj;
            // Two statuses are equal only when every stored field matches; flags are compared as a
            // whole int, so one extra bit makes them unequal.
            return errEklz == s.errEklz && errFp == s.errFp && flags == s.flags && mode == s.mode && subMode == s.subMode;
        }

        return false;
    }

    @Override
    public String toString()
    {
        // The %02x pattern pads to at least two digits but never truncates, so a flags value with
        // bit 9 set, such as 0x200, prints as 0x200.
        return "Status["+"flags="+String.format("0x%02x",flags)+",mode="+mode+",submode="+subMode+",err-fm="+String.format("0x%02x",errFp)+",err-eklz="+String.format("0x%02x", errEklz)+"]";
    }
}
