/*
 * Defines integer error codes for the machine and names them for text output. Zero means no error,
 * and 1 to 19 cover diagnostic timeouts, boiler temperature and units that are not ready or time
 * out. Codes 10000 to 10010 are per-device errors, listed for the same devices in the same order
 * as the diagnostic steps 1 to 11 in CMS. Each one therefore equals its step plus 9999: boiler
 * step 2 matches BOILER_ERROR 10001, and mixer 1 step 7 matches 10006.
 */
package coffee.machine.model.code;

public class CME {
    /**
     * Выполнена без ошибок
     */
    public static final int NOERROR = 0;
    /**
     * Таймоут диагностики
     */
    public static final int DIAGTIMEOUT = 1;
    /**
     * Неправильная температура бойлера
     */
    public static final int INVALIDBOILERTEMPERATURE = 2;
    /**
     * Не готов кофейный узел
     */
    public static final int COFFEENOTREADY = 10;
    /**
     * Не работает водный селектор
     */
    public static final int WTRSELECTORNOTREADY = 11;
    /**
     * Не работает диспенсер сахара
     */
    public static final int SUGARDISPNOTREADY = 12;
    /**
     * Не готов диспенсер стаканчиков
     */
    public static final int CUPDISPNOTREADY = 14;
    /**
     * Таймоут кофейного моста
     */
    public static final int DEVSTOSRCTIMEOUT = 15;
    /**
     * Бойлер не готов
     */
    public static final int BOILERNOTREADY = 16;
    /**
     * Таймаут ожидания стаканчика
     */
    public static final int WAITCUPTIMEOUT = 17;
    /**
     * Миксер не готов
     */
    public static final int MIXERNOTREADY = 18;
    /**
     * Нагрев воды не завершен в установленное время
     */
    public static final int HEATINGTIMEOUT = 19;
    /**
     * Ошибка водоснабжения
     */
    public static final int WTRSUPPLY_ERROR = 10000;
    /**
     * Ошибка бойлера
     */
    public static final int BOILER_ERROR = 10001;
    /**
     * Ошибка диспенсера сахара
     */
    public static final int SUGARDISP_ERROR = 10002;
    /**
     * Ошибка диспенсера стаканчиков
     */
    public static final int CUPSDISP_ERROR = 10003;
    /**
     * Ошибка кофейного узла
     */
    public static final int COFFEEGROUP_ERROR = 10004;
    /**
     * Ошибка контейнера отработки
     */
    public static final int SCRAPCONTAINER_ERROR = 10005;
    /**
     * Ошибка микшера1
     */
    public static final int MIXER_1_ERROR = 10006;
    /**
     * Ошибка микшера2
     */
    public static final int MIXER_2_ERROR = 10007;
    /**
     * Ошибка микшера3
     */
    public static final int MIXER_3_ERROR = 10008;
    /**
     * Ошибка микшера4
     */
    public static final int MIXER_4_ERROR = 10009;
    /**
     * Ошибка водного селектора
     */
    public static final int WTRSELECTOR_ERROR = 10010;

    /**
     * Maps a code to the name of its constant, with one case for each of the twenty-three
     * constants. Values between the groups have no case, such as 13 (the gap before
     * CUPDISPNOTREADY) or 20 to 9999.
     */
    public static String getString(int num) {
        String ret;
        switch (num) {
        case NOERROR:
            ret = "NOERROR";
            break;
        case DIAGTIMEOUT:
            ret = "DIAGTIMEOUT";
            break;
        case INVALIDBOILERTEMPERATURE:
            ret = "INVALIDBOILERTEMPERATURE";
            break;
        case COFFEENOTREADY:
            ret = "COFFEENOTREADY";
            break;
        case WTRSELECTORNOTREADY:
            ret = "WTRSELECTORNOTREADY";
            break;
        case SUGARDISPNOTREADY:
            ret = "SUGARDISPNOTREADY";
            break;
        case CUPDISPNOTREADY:
            ret = "CUPDISPNOTREADY";
            break;
        case DEVSTOSRCTIMEOUT:
            ret = "DEVSTOSRCTIMEOUT";
            break;
        case BOILERNOTREADY:
            ret = "BOILERNOTREADY";
            break;
        case WAITCUPTIMEOUT:
            ret = "WAITCUPTIMEOUT";
            break;
        case MIXERNOTREADY:
            ret = "MIXERNOTREADY";
            break;
        case HEATINGTIMEOUT:
            ret = "HEATINGTIMEOUT";
            break;

        // The 10000-range device errors start here, so a new device error needs both a constant
        // and a case in this block or it is reported with the default text.
        case WTRSUPPLY_ERROR:
            ret = "WTRSUPPLY_ERROR";
            break;
        case BOILER_ERROR:
            ret = "BOILER_ERROR";
            break;
        case SUGARDISP_ERROR:
            ret = "SUGARDISP_ERROR";
            break;
        case CUPSDISP_ERROR:
            ret = "CUPSDISP_ERROR";
            break;
        case COFFEEGROUP_ERROR:
            ret = "COFFEEGROUP_ERROR";
            break;
        case SCRAPCONTAINER_ERROR:
            ret = "SCRAPCONTAINER_ERROR";
            break;
        case MIXER_1_ERROR:
            ret = "MIXER_1_ERROR";
            break;
        case MIXER_2_ERROR:
            ret = "MIXER_2_ERROR";
            break;
        case MIXER_3_ERROR:
            ret = "MIXER_3_ERROR";
            break;
        case MIXER_4_ERROR:
            ret = "MIXER_4_ERROR";
            break;

        case WTRSELECTOR_ERROR:
            ret = "WTRSELECTOR_ERROR";
            break;

        // Unmatched codes, including negative ones, yield a fixed text instead of null, so callers
        // can print the result directly.
        default:
            ret = "UNKNOW_STATUS";
        }
        return ret;

    }
}
