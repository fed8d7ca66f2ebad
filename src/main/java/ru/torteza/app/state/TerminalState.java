/*
 * An immutable snapshot of terminal health, made of one error code and a bit mask of warnings,
 * with value-based equality so two snapshots can be compared or used as hash keys. The error
 * constants are alternative values for errorCode. The warning constants are powers of two meant to
 * be OR-ed into warningMask.
 */
package ru.torteza.app.state;

public class TerminalState {
    public final static int OK = 0;
    public final static int ERROR_CASHIN = 1;
    public final static int ERROR_NETWORK = 2;
    public final static int ERROR_DISK = 3;
    public final static int ERROR_LOCKED = 4;
    public final static int ERROR_PRINTER = 5;
    public final static int ERROR_REFERENCES = 6;
    public final static int ERROR_REBOOT = 7;
    public final static int ERROR_POWER = 8;
    public final static int ERROR_DISPLAY_OFF = 9;
    public final static int ERROR_GENERIC = 10;
    public static final int ERROR_CDM = 11;
    public static final int ERROR_INKASS_LIMIT = 12;
    public static final int ERROR_SERVICING = 13;

    /**
     * Each warning is a separate bit, so several can be combined: paper plus cash acceptor gives 1
     * | 2 = 3. These numbers overlap the error codes but live in a different field.
     */
    public final static int WARNING_PAPER = 1;
    public final static int WARNING_CASH_ACC = 2;
    public final static int WARNING_COIN_ACC = 4;
    public final static int WARNING_CASH_DISP = 8;
    public final static int WARNING_CASH_ACC_JAMM = 0x10;
    public final static int WARNING_CASH_ACC_CANCARD = 0x20;

//    Хранит код ошибки
    private int errorCode;
//    Маска варнингов (возможно несколько варнингов одновременно)
    private int warningMask;

    public TerminalState(int errorCode, int warningMask) {
        this.errorCode = errorCode;
        this.warningMask = warningMask;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getWarningMask() {
        return warningMask;
    }

    /**
     * String representation for log
     * @return текстовое представление состояния
     */
    @Override
    public String toString() {
        return "State{" + "errorCode=" + errorCode + ", warningMask=" + warningMask + '}';
    }

    /**
     * Hash for state
     */

    @Override
    public int hashCode() {
        // Combines both fields, so states that are equal under equals get the same hash; for
        // errorCode 2 and mask 3 the steps are 59*7+2 = 415, then 59*415+3 = 24488.
        int hash = 7;
        hash = 59 * hash + this.errorCode;
        hash = 59 * hash + this.warningMask;
        return hash;
    }

    /*
     * Equals for states
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain
        // TerminalState.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TerminalState other = (TerminalState) obj;
        if (this.errorCode != other.errorCode) {
            return false;
        }
        if (this.warningMask != other.warningMask) {
            return false;
        }
        return true;
    }
}
