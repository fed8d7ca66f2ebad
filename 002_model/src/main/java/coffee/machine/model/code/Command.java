/*
 * Holds the numeric identifiers of commands and turns an identifier into its name in getString.
 */
package coffee.machine.model.code;

public class Command {

    /**
     * Identifiers are not contiguous: 3 to 7 and 12 have no constant here.
     */
    public static final int GetStatusCM = 1;
    public static final int ChangeMode = 2;
    public static final int GetFullnessContainer = 8;
    public static final int PrepareDrink = 9;
    public static final int GetIsReadyForPrepare = 10;
    public static final int GetRecipe = 11;

    /**
     * getString knows two identifiers that have no constant: 7 maps to UpdateFullnessContainer and
     * 12 to GetTopping. Values 3 to 6, and anything else, return UNKNOW_COMMAND.
     */
    public static String getString(int code) {
        String string = null;

        switch (code) {
            case 1: {
                string = "GetStatusCM";
                break;
            }
            case 2: {
                string = "ChangeMode";
                break;
            }
            case 7: {
                string = "UpdateFullnessContainer";
                break;
            }
            case 8: {
                string = "GetFullnessContainer";
                break;
            }
            case 9: {
                string = "PrepareDrink";
                break;
            }
            case 10: {
                string = "GetIsReadyForPrepare";
                break;
            }
            case 11: {
                string = "GetRecipe";
                break;
            }
            case 12: {
                string = "GetTopping";
                break;
            }
            default: {
                string = "UNKNOW_COMMAND";
                break;
            }
        }
        return string;
    }
}
