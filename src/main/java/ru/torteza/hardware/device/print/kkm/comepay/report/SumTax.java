package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtil;

/**
 * <div>Описание записи данных сумма-налог в ФП</div>
 */
public class SumTax {
    private long sum;
    private long[] tax;

    /**
     * Конструктор по умолчанию.
     */
    public SumTax() {
    }

    /**
     * Конструктор запиши регистра сумма-налог.
     *
     * @param sum сумма.
     * @param tax массив ставок с суммами.
     */
    public SumTax(long sum, long[] tax) {
        this.sum=sum;
        // The array is kept as given, so later changes to it show in this object.
        this.tax=tax;
    }

    /**
     * Вернуть сумму.
     *
     * @return сумма.
     */
    public long getSum() {
        return sum;
    }

    /**
     * Установить сумму.
     *
     * @param sum сумма.
     */
    public void setSum(long sum) {
        this.sum=sum;
    }

    /**
     * Вернуть массив ставок с суммами.
     *
     * @return массив ставок с суммами.
     */
    public long[] getTax() {
        return tax;
    }

    /**
     * Установить массив ставок с суммами.
     *
     * @param tax массив ставок с суммами.
     */
    public void setTax(long[] tax) {
        this.tax=tax;
    }

    /**
     * Десериализация записи регистра в объект.
     *
     * @param src массив данных.
     * @param sidx смещение записи в массиве.
     * @return объект регистра.
     */
    public static SumTax parse(byte[] src, int sidx) {
        // This is a 40-byte record: an 8-byte sum at sidx, then four 8-byte tax values at sidx+8,
        // +16, +24 and +32. All are little-endian, and a set top bit gives a negative value.
        if (src==null) throw new NullPointerException("SumTax bytes");
        SumTax st=new SumTax();
        st.setSum(ComepayUtil.parseLong(src, sidx, 8));

        long[] tax=new long[4];
        for(int i=0;i<4;i++){
            tax[i]=ComepayUtil.parseLong(src, sidx+8+i*8, 8);
        }
        st.setTax(tax);

        return st;
    }

    @Override
    public String toString() {
        return "SumTax{" +
                "sum="+sum+
                ", tax="+ Arrays.toString(tax)+
                '}';
    }
}
