/*
 * Mutable holder for one TLV record: a one-byte type, a flag for whether the tag was passed to the
 * OFD, and the raw tag bytes.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

import java.util.Arrays;

public class FDResult {
    /**
     * A Java byte is signed, so type codes from 128 to 255 read back negative; mask with 0xFF to
     * get the unsigned value.
     */
    private byte type;
    private boolean checkOFD;
    private byte[] fdData;
//		TLV_type unsigned_char тип TLV
//		TLV_ofd bool передавался ли тэг в ОФД
//		TLV_data string данные тэга

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public boolean isCheckOFD() {
        return checkOFD;
    }

    public void setCheckOFD(boolean checkOFD) {
        this.checkOFD = checkOFD;
    }

    public byte[] getFdData() {
        return fdData;
    }

    public void setFdData(byte[] fdData) {
        this.fdData = fdData;
    }
    @Override
    public String toString() {
        return "FDResult{" +
                "type=" + type +
                ", checkOFD=" + checkOFD +
                ", fdData=" + Arrays.toString(fdData) +
                '}';
    }
}
