/*
 * Defines the status codes of the machine's working cycle and names them for text output. 0 is the
 * start, 1 to 11 are the per-device diagnostic steps and 100 marks completion. 110 to 134 are
 * drink preparation steps for the cup, pre-rinse, sugar, ingredient loop and coffee stages, and
 * 1000 and 1001 are waiting and error. The values form groups with gaps, such as 113, 119 and 123
 * to 129, that have no constant.
 */
package coffee.machine.model.code;

public class CMS {
    /**
     * Инициализация
     */
    public static final int START = 0;
    /**
     * Проврека линии водоснабжения
     */
    public static final int WTRSUPPLY_DIAG = 1;
    /**
     * Проверка бойлера
     */
    public static final int BOILER_DIAG = 2;
    /**
     * Проверка диспенсера сахара
     */
    public static final int SUGARDISP_DIAG = 3;
    /**
     * Проверка диспенсера стаканчиков
     */
    public static final int CUPSDISP_DIAG = 4;
    /**
     * Проверка кофейного моста
     */
    public static final int COFFEEGROUP_DIAG = 5;
    /**
     * Проверка контейнера отработки
     */
    public static final int SCRAPCONTAINER_DIAG = 6;
    /**
     * Проверка миксера1
     */
    public static final int MIXER_1_DIAG = 7;
    /**
     * Проверка миксера2
     */
    public static final int MIXER_2_DIAG = 8;
    /**
     * Проверка миксера3
     */
    public static final int MIXER_3_DIAG = 9;
    /**
     * Проверка миксера4
     */
    public static final int MIXER_4_DIAG = 10;
    /**
     * Проверка водного селектора
     */
    public static final int WTRSELECTOR_DIAG = 11;
    /**
     * Завершено
     */
    public static final int RUNED = 100;
    /**
     * Стаканчик доставляется в контейнер выдачи
     */
    public static final int PREPARE_TO_SRC = 110;
    /**
     * Предварительный промыв начало
     */
    public static final int FIRSTFLOW_START = 111;
    /**
     * Предварительный промыв работа
     */
    public static final int FIRSTFLOW_WORK = 112;
    /**
     * Начало забора стакана
     */
    public static final int UNLOADCUP_START = 114;
    /**
     * Идет забор стаканчика
     */
    public static final int UNLOADCUP_WORK = 115;
    /**
     * Выгрузка сахара в стаканчик
     */
    public static final int SUGAR_UNLOADSUGAR = 116;
    /**
     * Ожидание стаканчика в подставке
     */
    public static final int SUGAR_WAITINSOURCE = 117;
    /**
     * Продолжение не после выгрузки сахара
     */
    public static final int SUGAR_NOSEDOWN = 118;
    /**
     * LOOP на миксер и водный селектор
     */
    public static final int INGRIDIENS_LOOP = 120;
    /**
     * Ожидание следующего шага
     */
    public static final int WAITNEXTSTEP = 121;
    /**
     * Ожидание следующего шага пауза
     */
    public static final int WAITNEXTSTEP_PAUSE = 122;
    /**
     * Начало выгрузки кофе
     */
    public static final int INGRIDIENS_COFFEE_START = 130;
    /**
     * Ожидание выгрузки кофе
     */
    public static final int INGRIDIENS_COFFEE_WAIT = 131;
    /**
     * Ожидание нагрева кофе
     */
    public static final int INGRIDIENS_COFFEE_HEATING = 132;
    /**
     * Выгрузка кофе
     */
    public static final int INGRIDIENS_COFFEE_FLOW = 133;
    /**
     * Возврат в контейнер отработки
     */
    public static final int INGRIDIENS_COFFEE_TO_SRC = 134;
    /**
     * Ожидание
     */
    public static final int WAIT = 1000;
    /**
     * Ошибка
     */
    public static final int ERROR = 1001;

    /**
     * Получение строки
     *
     * @param status
     *            статус
     * @return строка
     */
    public static String getString(int status) {
        // Starts as null, but every branch of the switch, default included, assigns a string, so
        // the method never returns null.
        String ret = null;

        // Each case maps one constant to its own name, with 31 constants and 31 cases, so any
        // unlisted value such as 113 or 999 reaches the default.
        switch (status) {
        // Diagnostic steps 1 to 11 follow START in numeric order, one per device, in the same
        // device order as the 10000-range error codes in CME.
        case START:
            ret = "START";
            break;
        case WTRSUPPLY_DIAG:
            ret = "WTRSUPPLY_DIAG";
            break;
        case BOILER_DIAG:
            ret = "BOILER_DIAG";
            break;
        case SUGARDISP_DIAG:
            ret = "SUGARDISP_DIAG";
            break;
        case CUPSDISP_DIAG:
            ret = "CUPSDISP_DIAG";
            break;
        case COFFEEGROUP_DIAG:
            ret = "COFFEEGROUP_DIAG";
            break;
        case SCRAPCONTAINER_DIAG:
            ret = "SCRAPCONTAINER_DIAG";
            break;
        case MIXER_1_DIAG:
            ret = "MIXER_1_DIAG";
            break;
        case MIXER_2_DIAG:
            ret = "MIXER_2_DIAG";
            break;
        case MIXER_3_DIAG:
            ret = "MIXER_3_DIAG";
            break;
        case MIXER_4_DIAG:
            ret = "MIXER_4_DIAG";
            break;
        case WTRSELECTOR_DIAG:
            ret = "WTRSELECTOR_DIAG";
            break;
        // RUNED at 100 separates the diagnostic statuses below it from the preparation statuses at
        // 110 and above.
        case RUNED:
            ret = "RUNED";
            break;
        // Preparation statuses from here on are listed in numeric order, from 110 up to 134.
        case PREPARE_TO_SRC:
            ret = "PREPARE_TO_SRC";
            break;
        case FIRSTFLOW_START:
            ret = "FIRSTFLOW_START";
            break;
        case FIRSTFLOW_WORK:
            ret = "FIRSTFLOW_WORK";
            break;
        case UNLOADCUP_START:
            ret = "UNLOADCUP_START";
            break;
        case UNLOADCUP_WORK:
            ret = "UNLOADCUP_WORK";
            break;
        case SUGAR_UNLOADSUGAR:
            ret = "SUGAR_UNLOADSUGAR";
            break;
        case SUGAR_WAITINSOURCE:
            ret = "SUGAR_WAITINSOURCE";
            break;
        case SUGAR_NOSEDOWN:
            ret = "SUGAR_NOSEDOWN";
            break;
        case INGRIDIENS_LOOP:
            ret = "INGRIDIENS_LOOP";
            break;
        case WAITNEXTSTEP:
            ret = "WAITNEXTSTEP";
            break;
        case WAITNEXTSTEP_PAUSE:
            ret = "WAITNEXTSTEP_PAUSE";
            break;
        // The five coffee statuses 130 to 134 form one block: start, wait, heating, flow and
        // return to the waste container.
        case INGRIDIENS_COFFEE_START:
            ret = "INGRIDIENS_COFFEE_START";
            break;
        case INGRIDIENS_COFFEE_WAIT:
            ret = "INGRIDIENS_COFFEE_WAIT";
            break;
        case INGRIDIENS_COFFEE_HEATING:
            ret = "INGRIDIENS_COFFEE_HEATING";
            break;
        case INGRIDIENS_COFFEE_FLOW:
            ret = "INGRIDIENS_COFFEE_FLOW";
            break;
        case INGRIDIENS_COFFEE_TO_SRC:
            ret = "INGRIDIENS_COFFEE_TO_SRC";
            break;
        // WAIT and ERROR sit at 1000 and 1001, above every step code, so neither overlaps a
        // diagnostic or preparation status.
        case WAIT:
            ret = "WAIT";
            break;
        case ERROR:
            ret = "ERROR";
            break;
        // Negative values and gap values land here. This text matches the default of
        // CME.getString, so the string alone does not show which table the code came from.
        default:
            ret = "UNKNOW_STATUS";
        }
        return ret;
    }
}
