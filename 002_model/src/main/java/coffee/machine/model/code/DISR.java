/*
 * Defines reason codes 0 to 6 and names them through getString.
 */
package coffee.machine.model.code;

public class DISR {
    /**
     * These values share their numbers 0 to 6 with the first group of CMB codes.
     */
    public static final int NONE = 0;
    public static final int INVALID_MODE = 1;
    public static final int TEST_ONLY_IN_MASTER = 2;
    public static final int INVALID_DEV_STATE = 3;
    public static final int INVALID_COMMAND = 4;
    public static final int COMMON_DISABLE = 5;
    public static final int INSTAND_ALONE = 6;
    
    /**
     * Any code outside 0 to 6 returns UNKNOW_BLOCK, the same fallback text CMB uses, so that
     * string alone does not show which table produced it.
     */
    public static String getString(int code) {
        String string = null;
        
        switch(code) {
            case 0: {
                string = "NONE";
                break;
            }
            case 1: {
                string = "INVALIDE_MODE";
                break;
            }
            case 2: {
                string = "TEST_ONLY_IN_MASTER";
                break;
            }
            case 3: {
                string = "INVALID_DEV_STATE";
                break;
            }
            case 4: {
                string = "INVALID_COMMAND";
                break;
            }
            case 5: {
                string = "COMMON_DISABLE";
                break;
            }
            case 6: {
                string = "INSTAND_ALONE";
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
