/*
 * Defines reasons, numbered 0 to 6, why a command or device action is disabled, and names them for
 * text output.
 */
package coffee.machine.model.code;

public class DISR {
    /**
     * Нет блокировки
     */
    public final static int NONE = 0;
    /**
     * Недопустимый режим
     */
    public final static int INVALID_MODE = 1;
    /**
     * Тест только в режиме мастера
     */
    public final static int TEST_ONLY_IN_MASTER = 2;
    /**
     * Устройство не в том состоянии
     */
    public final static int INVALID_DEV_STATE = 3;
    /**
     * Недопустимая команда
     */
    public final static int INVALID_COMMAND = 4;
    /**
     * Общая блокировка
     */
    public final static int COMMON_DISABLE = 5;
    /**
     * Режим изолированной работы
     */
    public final static int INSTAND_ALONE = 6;

    /**
     * Maps a reason to its name. For INVALID_MODE it returns INVALIDE_MODE, the same text
     * CMB.getString gives for its value 1, so log text alone does not show which table a 1 came
     * from.
     */
    public static String getString(int num) {
        String ret;
        switch (num) {
        case NONE:
            ret = "NONE";
            break;
        case INVALID_MODE:
            ret = "INVALIDE_MODE";
            break;
        case TEST_ONLY_IN_MASTER:
            ret = "TEST_ONLY_IN_MASTER";
            break;
        case INVALID_DEV_STATE:
            ret = "INVALID_DEV_STATE";
            break;
        case INVALID_COMMAND:
            ret = "INVALID_COMMAND";
            break;
        case COMMON_DISABLE:
            ret = "COMMON_DISABLE";
            break;
        case INSTAND_ALONE:
            ret = "INSTAND_ALONE";
            break;
        // Values outside 0 to 6 give the same default text as CMB.getString.
        default:
            ret = "UNKNOW_BLOCK";
        }

        return ret;

    }
}
