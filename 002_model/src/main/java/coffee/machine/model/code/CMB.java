/*
 * Defines integer codes in two groups, 0 to 6 and 100 to 104, and turns a code back into its
 * constant's name through getString.
 */
package coffee.machine.model.code;

public class CMB {
    /**
     * The first group runs from 0 to 6 with no gaps, and OK is 0.
     */
    public static int OK = 0;
    public static int INVALIDE_MODE = 1;
    public static int ONLY_FOR_TECH_MODE = 2;
    public static int ONLY_FOR_WAIT_MODE = 3;
    public static int INVALIDE_COMMAND = 4;
    public static int COMMON_BLOCK = 5;
    public static int STAND_ALONE_MODE = 6;
    
    /**
     * The second group starts at 100, clear of the first, and each value is repeated as a literal
     * case in getString, so a new constant needs a matching case there.
     */
    public static int INVALIDE_DRINK_NUMBER = 100;
    public static int INVALIDE_CONTAINER_INDEX = 101;
    public static int INVALIDE_FULLNESS = 102;
    public static int INVALIDE_AMOUNT_SUGAR = 103;
    public static int PREPARE_IMPOSSIBLE = 104;
    
    /**
     * Returns the name spelled as declared; any other value, for example 7 or -1, reaches the
     * default and yields UNKNOW_BLOCK, so the result is never null.
     */
    public static String getString(int code) {
        String string = null;
        
        // Cases are literals because these fields are not final, and a non-final field cannot
        // serve as a case label.
        switch(code) {
            case 0: {
                string = "OK";
                break;
            }
            case 1: {
                string = "INVALIDE_MODE";
                break;
            }
            case 2: {
                string = "ONLY_FOR_TECH_MODE";
                break;
            }
            case 3: {
                string = "ONLY_FOR_WAIT_MODE";
                break;
            }
            case 4: {
                string = "INVALIDE_COMMAND";
                break;
            }
            case 5: {
                string = "COMMON_BLOCK";
                break;
            }
            case 6: {
                string = "STAND_ALONE_MODE";
                break;
            }
            case 100: {
                string = "INVALIDE_DRINK_NUMBER";
                break;
            }
            case 101: {
                string = "INVALIDE_CONTAINER_INDEX";
                break;
            }
            case 102: {
                string = "INVALIDE_FULLNESS";
                break;
            }
            case 103: {
                string = "INVALIDE_AMOUNT_SUGAR";
                break;
            }
            case 104: {
                string = "PREPARE_IMPOSSIBLE";
                break;
            }
            default: {
                string = "UNKNOW_BLOCK";
                break;
            }
        }
        return string;
    }
}
