/*
 * Checks server users' logins and their per-tab and per-button rights against the user list that
 * ReferenceManager supplies. authentication hashes a plain password to lowercase hex MD5, then
 * scans the users for a matching login and stored password. authenticationByMD5 runs the same scan
 * with a value that is already hashed. canShowTab and canShowButton read the user's access list
 * string and test it with a substring search and a regular expression. A failure, including a
 * lookup error, yields null or false rather than an exception.
 */
package ru.torteza.system.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.ServerUser;

public class UsersUtil {

    public static String TAB_MAIN = "main";
    public static String TAB_KKM = "kkm";
    public static String TAB_COLLECTION = "collection";
    public static String TAB_LOG = "log";
    public static String TAB_CASH = "cash";
    public static String TAB_PAYMENTS = "payments";
    public static String TAB_STATES = "states";
    public static String TAB_HOPPER = "hopper";

    public static String BTN_CALIBRATE = "calibrate";
    public static String BTN_NOTE_COLLECTION = "cashMoneyCollection";
    public static String BTN_COIN_COLLECTION = "coinMoneyCollection";
    public static String BTN_COIN_HOPPER_COLLECTION = "coinHopperMoneyCollection";
    public static String BTN_CHECK_BALANCE = "checkBalance";
    public static String BTN_CLOSE_SOFTWARE = "closeSoftware";
    public static String BTN_UPDATE_BUTTON = "update";
    public static String BTN_LOCAL_UPDATE_BUTTON = "localUpdate";
    public static String BTN_MINIMIZE_SOFTWARE = "minimizeSoftware";
    public static String BTN_POWEROFF_TERMINAL = "poweroffTerminal";
    public static String BTN_REBOOT_TERMINAL = "rebootTerminal";
    public static String BTN_RESTART_SOFTWARE = "restartSoftware";
    public static String BTN_START_CONFIG = "startConfig";
    public static String BTN_TEST_NETWORK = "testNetwork";
    public static String BTN_TEST_PRINTER = "testPrinter";
    public static String BTN_OPEN_CTRL_PANEL = "controlPanel";
    public static String BTN_UNLOAD_PAYMENTS = "unloadPayments";
    public static String BTN_TEST_SELL = "testSell";
    public static String BTN_X_REPORT = "xReport";
    public static String BTN_Z_REPORT = "zReport";
    public static String BTN_Z_REPORT_MEM = "zReportMem";
    public static String BTN_Z_DATE_RANGE = "printDateRange";
    public static String BTN_TEST_FISCAL_CLIENT = "testFiscalClient";
    
    /**
     * Аутентификация пользователя, по имени пользователя и паролю
     */
    public static ServerUser authentication(String login, String password) {
        String passwordMd5 = "";
        ServerUser[] users;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.reset();
            // getBytes() encodes with the platform default charset, so for non-ASCII passwords the
            // digest depends on that charset.
            byte[] result = md.digest(password.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte bt : result) {
                // Masking with 0xff turns a signed byte such as -1 into 255, which prints as "ff".
                // Each of the 16 digest bytes gives two lowercase hex digits, 32 characters in
                // all.
                sb.append(String.format("%02x", bt & 0xff));
            }
            passwordMd5 = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return null;
        }
        if (users != null && users.length > 0 && !passwordMd5.isEmpty()) {
            // Users are scanned in array order, and the first one whose login and stored password
            // both match exactly is returned. The comparison is case-sensitive, so the stored
            // password must be the same lowercase hex text.
            for (ServerUser su : users) {
                if (login.equals(su.getLogin()) && passwordMd5.equals(su.getPassword())) {
                    return su;
                }
            }
        }
        return null;
    }

    /**
     * The caller passes the hash text itself. It is compared with equals to the stored password,
     * so it must match character for character, for example the 32-digit lowercase form that
     * authentication produces.
     */
    public static ServerUser authenticationByMD5(String login, String passwordMd5) {
        if (passwordMd5 == null || passwordMd5.isEmpty()) {
            return null;
        }
        ServerUser[] users = null;
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return null;
        }
        if (users != null && users.length > 0 && !passwordMd5.isEmpty()) {
            for (ServerUser su : users) {
                if (login.equals(su.getLogin()) && passwordMd5.equals(su.getPassword())) {
                    return su;
                }
            }
        }
        return null;
    }

    public static boolean canShowTab(ServerUser user, String tabName) {
        if (user == null || tabName == null) {
            return false;
        }
        if (user.getAccessList() != null && !user.getAccessList().isEmpty()) {
            // Any occurrence of the tab name followed by a colon grants the tab; for tab "kkm", a
            // list containing "kkm:" passes.
            return user.getAccessList().contains(tabName + ":");
        }
        return false;
    }

    public static boolean canShowButton(ServerUser user, String tabName, String buttonName) {
        if (user == null || buttonName == null || tabName == null) {
            return false;
        }
        if (user.getAccessList() != null && !user.getAccessList().isEmpty()) {
            // matches() needs the whole string to fit, hence the leading and trailing ".*". The
            // button name must appear after "tab:", before any further colon, and must end at a
            // word boundary. For tab "main" and button "update", "main:calibrate,update" matches,
            // while "main:calibrate,updateAll" does not, because "A" follows with no boundary.
            return user.getAccessList().matches("^.*" + tabName + ":[^:]*" + buttonName + "\\b.*$");
        }
        return false;
    }
}
