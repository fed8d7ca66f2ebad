/*
 * Defines integer result codes for machine commands and turns any of them into its constant name
 * for text output. Codes 0 to 6 cover acceptance or mode blocking, and codes 100 to 104 cover
 * drink and container checks.
 */
package coffee.machine.model.code;

public class CMB {
    /**
     * Команда выполнена
     */
    public final static int OK = 0;
    /**
     * Неправильный режим
     */
    public final static int INVALIDE_MODE = 1;
    /**
     * Только для режима теста
     */
    public final static int ONLY_FOR_TECH_MODE = 2;
    /**
     * Только для ожидания
     */
    public final static int ONLY_FOR_WAIT_MODE = 3;
    /**
     * Неправильная команда
     */
    public final static int INVALIDE_COMMAND = 4;
    /**
     * Общая блокировка
     */
    public final static int COMMON_BLOCK = 5;
    /**
     * Режим изолированной работы
     */
    public final static int STAND_ALONE_MODE = 6;
    /**
     * Неправильный номер напитка
     */
    public final static int INVALIDE_DRINK_NUMBER = 100;
    /**
     * Неправильный номер контейнера
     */
    public final static int INVALIDE_CONTAINER_INDEX = 101;
    /**
     * Неправильное заполнение
     */
    public final static int INVALIDE_FULLNESS = 102;
    /**
     * Недопустимое количество сахара
     */
    public final static int INVALIDE_AMOUNT_SUGAR = 103;
    /**
     * Приготовление невозможно
     */
    public final static int PREPARE_IMPOSSIBLE = 104;

    /**
     * Returns the name of the constant whose value is num. The switch order has no effect because
     * the values are distinct, but a new constant needs its own case here or it is shown with the
     * default text.
     */
    public static String getString(int num) {
        String ret;
        switch (num) {
        case OK:
            ret = "OK";
            break;
        case INVALIDE_DRINK_NUMBER:
            ret = "INVALIDE_DRINK_NUMBER";
            break;
        case INVALIDE_MODE:
            ret = "INVALIDE_MODE";
            break;
        case INVALIDE_CONTAINER_INDEX:
            ret = "INVALIDE_CONTAINER_INDEX";
            break;
        case ONLY_FOR_TECH_MODE:
            ret = "ONLY_FOR_TECH_MODE";
            break;
        case INVALIDE_FULLNESS:
            ret = "INVALIDE_FULLNESS";
            break;
        case INVALIDE_AMOUNT_SUGAR:
            ret = "INVALIDE_AMOUNT_SUGAR";
            break;
        case PREPARE_IMPOSSIBLE:
            ret = "PREPARE_IMPOSSIBLE";
            break;
        case ONLY_FOR_WAIT_MODE:
            ret = "ONLY_FOR_WAIT_MODE";
            break;
        case INVALIDE_COMMAND:
            ret = "INVALIDE_COMMAND";
            break;
        case COMMON_BLOCK:
            ret = "COMMON_BLOCK";
            break;
        case STAND_ALONE_MODE:
            ret = "STAND_ALONE_MODE";
            break;
        // Any value outside the twelve constants, such as 7 or 99, lands here, so the method never
        // returns null.
        default:
            ret = "UNKNOW_BLOCK";
        }

        return ret;

    }
}
