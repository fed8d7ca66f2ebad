package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtil;

/**
 * <div>Описание записи суммового регистра в ФП</div>
 */
public class SessionReg {
    private SumTax[] money;
    private int[] oper;
    private int[] docCount;
    private int userDoc;

    /**
     * Вернуть массив сумм и налогов.
     *
     * @return массив сумм и налогов.
     */
    public SumTax[] getMoney() {
        return money;
    }

    /**
     * Установить массив сумм и налогов.
     *
     * @param money массив сумм и налогов.
     */
    public void setMoney(SumTax[] money) {
        this.money=money;
    }

    /**
     * Вернуть количество операций с суммовым регистром.
     *
     * @return количество операций с суммовым регистром.
     */
    public int[] getOper() {
        return oper;
    }

    /**
     * Установить количество операций с суммовым регистром.
     *
     * @param oper количество операций с суммовым регистром.
     */
    public void setOper(int[] oper) {
        this.oper=oper;
    }

    /**
     * Вернуть количество оформленных документов каждого типа.
     *
     * @return количество оформленных документов каждого типа.
     */
    public int[] getDocCount() {
        return docCount;
    }

    /**
     * Установить количество оформленных документов каждого типа.
     *
     * @param docCount количество оформленных документов каждого типа.
     */
    public void setDocCount(int[] docCount) {
        this.docCount=docCount;
    }

    /**
     * Вернуть количество оформленных пользовательских документов
     *
     * @return количество оформленных пользовательских документов
     */
    public int getUserDoc() {
        return userDoc;
    }

    /**
     * Установить количество оформленных пользовательских документов
     *
     * @param userDoc количество оформленных пользовательских документов
     */
    public void setUserDoc(int userDoc) {
        this.userDoc=userDoc;
    }

    /**
     * Десериализация записи регистра в объект.
     *
     * @param src массив данных.
     * @param sidx смещение записи в массиве.
     * @return объект регистра.
     */
    public static SessionReg parse(byte[] src, int sidx) throws Exception {
        // The record spans 178 bytes from sidx: four 40-byte SumTax blocks, then four 16-bit
        // operation counts at +160, four document counts at +168, and the user document count at
        // +176. Nothing checks the array length, so a short array ends in
        // ArrayIndexOutOfBoundsException.
        if (src==null) throw new NullPointerException("SessionReg bytes");
        SessionReg sr=new SessionReg();

        SumTax[] money=new SumTax[4];
        for(int i=0;i<4;i++){
            // The blocks start at sidx, sidx+40, sidx+80 and sidx+120.
            money[i]=SumTax.parse(src, sidx+i*40);
        }
        sr.setMoney(money);

        int[] oper=new int[4];
        for(int i=0;i<4;i++){
            // Each count is two bytes little-endian. For example, oper[2] is read from sidx+164
            // and sidx+165.
            oper[i]=ComepayUtil.parseShort(src, sidx+160+i*2);
        }
        sr.setOper(oper);

        int[] docCount=new int[4];
        for(int i=0;i<4;i++){
            docCount[i]=ComepayUtil.parseShort(src, sidx+168+i*2);
        }
        sr.setDocCount(docCount);

        sr.setUserDoc(ComepayUtil.parseShort(src, sidx+176));

        return sr;
    }

    @Override
    public String toString() {
        return "SessionReg{" +
                "money="+ Arrays.toString(money)+
                ",\n oper="+ Arrays.toString(oper)+
                ",\n docCount="+ Arrays.toString(docCount)+
                ",\n userDoc="+userDoc+
                '}';
    }
}
