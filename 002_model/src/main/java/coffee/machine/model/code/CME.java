/*
 * Lists integer error codes in two ranges, small kernel codes from 0 to 19 and hardware codes from
 * 10000 to 10010, and maps each one back to its constant name in getString. The switch writes
 * kernel cases in hexadecimal and hardware cases in decimal, so each literal must equal the
 * constant's decimal value when a code is added or changed.
 */
package coffee.machine.model.code;

public class CME {

    // Kernel error
    public static final int NOERROR = 0;
    /**
     * Kernel codes are not contiguous: 3 to 9 and 13 have no constant, so getString reports them
     * as unknown.
     */
    public static final int DIAGTIMEOUT = 1;
    public static final int INVALIDBOILERTEMPERATURE = 2;
    public static final int COFFEENOTREADY = 10;
    public static final int WTRSELECTORNOTREADY = 11;
    public static final int SUGARDISPNOTREADY = 12;
    public static final int CUPDISPNOTREADY = 14;
    public static final int DEVSTOSRCTIMEOUT = 15;
    public static final int BOILERNOTREADY = 16;
    public static final int WAITCUPTIMEOUT = 17;
    public static final int MIXERNOTREADY = 18;
    public static final int HEATINGTIMEOUT = 19;

    // Hardware error
    public static final int WTRSUPPLY_ERROR = 10000;
    /**
     * Hardware codes run from 10000 to 10010 in steps of one, with the four mixer codes taking
     * 10006 to 10009 in mixer order.
     */
    public static final int BOILER_ERROR = 10001;
    public static final int SUGARDISP_ERROR = 10002;
    public static final int CUPSDISP_ERROR = 10003;
    public static final int COFFEEGROUP_ERROR = 10004;
    public static final int SCRAPCONTAINER_ERROR = 10005;
    public static final int MIXER_1_ERROR = 10006;
    public static final int MIXER_2_ERROR = 10007;
    public static final int MIXER_3_ERROR = 10008;
    public static final int MIXER_4_ERROR = 10009;
    public static final int WTRSELECTOR_ERROR = 10010;

    /**
     * Returns the name of a known code, or UNKNOW_STATUS for anything else, so the result is never
     * null.
     */
    public static String getString(int code) {
        String string = null;
        switch (code) {
            case 0x00: {
                string = "NOERROR";
                break;
            }
            case 0x01: {
                string = "DIAGTIMEOUT";
                break;
            }
            case 0x02: {
                string = "INVALIDBOILERTEMPERATURE";
                break;
            }
            // Hex labels equal the decimal constants: 0x0A is 10, 0x0B is 11 and 0x0C is 12; 0x0D,
            // which is 13, has no case.
            case 0x0A: {
                string = "COFFEENOTREADY";
                break;
            }
            case 0x0B: {
                string = "WTRSELECTORNOTREADY";
                break;
            }
            case 0x0C: {
                string = "SUGARDISPNOTREADY";
                break;
            }
            // 0x0E is 14 and 0x13 is 19, the last kernel code.
            case 0x0E: {
                string = "CUPDISPNOTREADY";
                break;
            }
            case 0x0F: {
                string = "DEVSTOSRCTIMEOUT";
                break;
            }
            case 0x10: {
                string = "BOILERNOTREADY";
                break;
            }
            case 0x11: {
                string = "WAITCUPTIMEOUT";
                break;
            }
            case 0x12: {
                string = "MIXERNOTREADY";
                break;
            }
            case 0x13: {
                string = "HEATINGTIMEOUT";
                break;
            }
            // Hardware cases are written in decimal and must match the 10000-based constants
            // above.
            case 10000: {
                string = "WTRSUPPLY_ERROR";
                break;
            }
            case 10001: {
                string = "BOILER_ERROR";
                break;
            }
            case 10002: {
                string = "SUGARDISP_ERROR";
                break;
            }
            case 10003: {
                string = "CUPSDISP_ERROR";
                break;
            }
            case 10004: {
                string = "COFFEEGROUP_ERROR";
                break;
            }
            case 10005: {
                string = "SCRAPCONTAINER_ERROR";
                break;
            }
            case 10006: {
                string = "MIXER_1_ERROR";
                break;
            }
            case 10007: {
                string = "MIXER_2_ERROR";
                break;
            }
            case 10008: {
                string = "MIXER_3_ERROR";
                break;
            }
            case 10009: {
                string = "MIXER_4_ERROR";
                break;
            }
            case 10010: {
                string = "WTRSELECTOR_ERROR";
                break;
            }
            // Unmapped values, such as 3, 13 or 10011, end here.
            default: {
                string = "UNKNOW_STATUS";
                break;
            }
        }
        return string;
    }
}
