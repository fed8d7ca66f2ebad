package ru.torteza.hardware.device.print.kkm.comepay.report;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtil;

/**
 * <div>Суммы и количество чеков внесения / выемки в записи смены (28 байт)</div>
 */
public class PayInOut {
    private long payIn;
    private int payInCount;
    private long payOut;
    private int payOutCount;

    /**
     * Десериализация записи: две половины по 14 байт (внесение, выемка), в каждой сумма (8 байт)
     * и количество чеков (2 байта), остальное - резерв.
     */
    public static PayInOut parse(byte[] src, int sidx) {
        PayInOut p=new PayInOut();
        p.payIn=ComepayUtil.parseLong(src, sidx, 8);
        p.payInCount=ComepayUtil.parseShort(src, sidx+8);
        p.payOut=ComepayUtil.parseLong(src, sidx+14, 8);
        p.payOutCount=ComepayUtil.parseShort(src, sidx+22);
        return p;
    }

    public long getPayOut() {
        return payOut;
    }

    @Override
    public String toString() {
        return "PayInOut{payIn="+payIn+", payInCount="+payInCount+", payOut="+payOut+", payOutCount="+payOutCount+'}';
    }
}
