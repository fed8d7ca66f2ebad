/*
 * Defines numeric command codes and names them for text output. The name table also covers codes 7
 * and 12, which have no constants here.
 */
package coffee.machine.model.code;

public class Command {
    /**
     * ПОЛУЧИТЬ СТАТУС АВТОМАТА
     */
    public final static int GetStatusCM = 1;
    /**
     * ЗАДАТЬ РЕЖИМ АВТОМАТА
     */
    public final static int ChangeMode = 2;
    /**
     * ПОЛУЧИТЬ ЭЛЕМЕНТЫ
     */
    public final static int GetFullnessContainer = 8;
    /**
     * ПРИГОТОВИТЬ
     */
    public final static int PrepareDrink = 9;
    /**
     * ПОЛУЧИТЬ ГОТОВНОСТЬ К ПРИГОТОВЛЕНИЮ
     */
    public final static int GetIsReadyForPrepare = 10;
    /**
     * ПОЛУЧИТЬ РЕЦЕПТ
     */
    public final static int GetRecipe = 11;

    /**
     * Returns the name for a command code. Codes 0, 3 to 6 and anything above 12 get the default
     * text, while 7 and 12 still get names.
     */
    public static String getString(final int command) {
        String ret;
        switch (command) {
        case GetStatusCM:
            ret = "GetStatusCM";
            break;
        case ChangeMode:
            ret = "ChangeMode";
            break;
        // код команды без собственной константы
        case 7:
            ret = "UpdateFullnessContainer";
            break;
        case GetFullnessContainer:
            ret = "GetFullnessContainer";
            break;
        case PrepareDrink:
            ret = "PrepareDrink";
            break;
        case GetIsReadyForPrepare:
            ret = "GetIsReadyForPrepare";
            break;
        case GetRecipe:
            ret = "GetRecipe";
            break;
        // код команды без собственной константы
        case 12:
            ret = "GetTopping";
            break;
        default:
            ret = "UNKNOW_COMMAND";
        }
        return ret;
    }
}
