/*
 * Mutable holder for registration data: rnKkt and INN as strings, plus three bytes of mode flags.
 * The KKT_MODE_, TAX_MODE_ and AGENT_MODE_ constants are single-bit masks for kktMode, taxMode and
 * paymentAgentMode respectively, and one byte may carry several of them at once.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

public class RegistrationParams {
    /**
     * Test a mode with (getKktMode() & KKT_MODE_OFFLINE) != 0; for example kktMode 0x22 has both
     * KKT_MODE_OFFLINE and KKT_MODE_INTERNET set.
     */
    public static final int KKT_MODE_ENCRYPTION = 0x01;
    public static final int KKT_MODE_OFFLINE = 0x02;
    public static final int KKT_MODE_AUTO = 0x04;
    public static final int KKT_MODE_SERVICE_SECTOR = 0x08;
    public static final int KKT_MODE_BSO = 0x10;
    public static final int KKT_MODE_INTERNET = 0x20;

    /**
     * Several systems may be combined, for example taxMode 0x03 means TAX_MODE_COMMON together
     * with TAX_MODE_SIMPLIFIED_INCOME.
     */
    public static final int TAX_MODE_COMMON = 0x01;
    public static final int TAX_MODE_SIMPLIFIED_INCOME = 0x02;
    public static final int TAX_MODE_SIMPLIFIED_INCOME_CONSUMPTION = 0x04;
    public static final int TAX_MODE_IMPUTED_INCOME = 0x08;
    public static final int TAX_MODE_AGRICULTURAL = 0x10;
    public static final int TAX_MODE_PATENT_SYSTEM = 0x20;

    /**
     * The highest mask is 0x40, so all seven agent bits fit in the positive range of a byte; the
     * byte 0x7F sets every one of them.
     */
    public static final int AGENT_MODE_1 = 0x01;
    public static final int AGENT_MODE_2 = 0x02;
    public static final int AGENT_MODE_3 = 0x04;
    public static final int AGENT_MODE_4 = 0x08;
    public static final int AGENT_MODE_5 = 0x10;
    public static final int AGENT_MODE_6 = 0x20;
    public static final int AGENT_MODE_7 = 0x40;

    /*
        RNKKT string Регистрационный номер ККТ
        INN string ИНН
        KKTMode uchar Режим работы ККТ
        TaxationMode uchar Применяемые системы налогообложения
        PaymentAgentMode uchar Признаки платёжного агента
     */
    private String rnKkt;
    private String inn;
    private byte kktMode;
    private byte taxMode;
    private byte paymentAgentMode;

    public String getRnKkt() {
        return rnKkt;
    }

    public void setRnKkt(String rnKkt) {
        this.rnKkt = rnKkt;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public byte getKktMode() {
        return kktMode;
    }

    public void setKktMode(byte kktMode) {
        this.kktMode = kktMode;
    }

    public byte getTaxMode() {
        return taxMode;
    }

    public void setTaxMode(byte taxMode) {
        this.taxMode = taxMode;
    }

    public byte getPaymentAgentMode() {
        return paymentAgentMode;
    }

    public void setPaymentAgentMode(byte paymentAgentMode) {
        this.paymentAgentMode = paymentAgentMode;
    }

    @Override
    public String toString() {
        // The label printed is taxationMode although the field is named taxMode.
        return "RegistrationParams{" +
                "rnKkt=" + rnKkt +
                ", inn=" + inn +
                ", kktMode=" + kktMode +
                ", taxationMode=" + taxMode +
                ", paymentAgentMode=" + paymentAgentMode +
                '}';
    }
}
