/*
 * Defines machine mode codes 0 to 6 plus a TIMEOUT value of -1 outside that range, and converts a
 * code to its name in getString.
 */
package coffee.machine.model.code;

public class CMM {
    public static final int OFF = 0x00;
    public static final int INIT = 0x01;
    public static final int TRADE = 0x02;
    public static final int OPERATOR = 0x03;
    public static final int MASTER = 0x04;
    public static final int WASHING = 0x05;
    public static final int DIAG = 0x06;
    /**
     * TIMEOUT is negative, so it never equals any of the mode values 0 to 6.
     */
    public static final int TIMEOUT = -1;
    
    /**
     * Known codes, including -1, return their constant name; any other value, such as 7, returns
     * UNKNOW_MODE rather than null.
     */
    public static String getString(int code) {
        String string = null;
        
        switch(code) {
            case -1: {
                string = "TIMEOUT";
                break;
            }
            case 0: {
                string = "OFF";
                break;
            }
            case 1: {
                string = "INIT";
                break;
            }
            case 2: {
                string = "TRADE";
                break;
            }
            case 3: {
                string = "OPERATOR";
                break;
            }
            case 4: {
                string = "MASTER";
                break;
            }
            case 5: {
                string = "WASHING";
                break;
            }
            case 6: {
                string = "DIAG";
                break;
            }
            default: {
                string = "UNKNOW_MODE";
                break;
            }
        }
        return string;
    }
}
