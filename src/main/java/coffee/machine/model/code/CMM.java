/*
 * Defines the machine's operating modes as integers and names them for text output: OFF through
 * DIAG take 0 to 6, and TIMEOUT takes -1.
 */
package coffee.machine.model.code;

public class CMM {
    /**
     * Режим выключения
     */
    public final static int OFF = 0;
    /**
     * Инициализация
     */
    public final static int INIT = 1;
    /**
     * Торговый автомат
     */
    public final static int TRADE = 2;
    /**
     * Оператор
     */
    public final static int OPERATOR = 3;
    /**
     * Мастер
     */
    public final static int MASTER = 4;
    /**
     * Режим мытья
     */
    public final static int WASHING = 5;
    /**
     * Режим диагностики
     */
    public final static int DIAG = 6;
    /**
     * Тайм аут
     */
    public final static int TIMEOUT = -1;

    /**
     * Returns the constant name for mode. TIMEOUT is the only negative value, so -1 prints as
     * TIMEOUT, while -2 or 7 give the default text.
     */
    public static String getString(int mode) {
        String ret;
        switch (mode) {
        case OFF:
            ret = "OFF";
            break;
        case INIT:
            ret = "INIT";
            break;
        case DIAG:
            ret = "DIAG";
            break;
        case TRADE:
            ret = "TRADE";
            break;
        case OPERATOR:
            ret = "OPERATOR";
            break;
        case WASHING:
            ret = "WASHING";
            break;
        case MASTER:
            ret = "MASTER";
            break;
        case TIMEOUT:
            ret = "TIMEOUT";
            break;
        default:
            ret = "UNKNOW_MODE";
        }
        return ret;
    }
}
