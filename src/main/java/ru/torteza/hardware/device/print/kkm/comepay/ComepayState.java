/*
 * Holds one snapshot of printer state as plain fields with getters, setters and a toString for
 * logging. The lock condition is a single int whose bits are the LOCK_ constants.
 * ComepayPrinter.getStatus reads it: a nonzero value or the password lock counts as an error, the
 * LOCK_PRN_ERR bit means paper end, and the LOCK_PRN_IO bit means offline.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

/**
 * Класс состояния принтера.
 */
public class ComepayState {
    /**
     * Each LOCK_ value is a distinct power of two, so several can be set together in lockFlags and
     * each is tested with a bitwise AND.
     */
    public static final int LOCK_EKLZ_READ_ERR=1;
    public static final int LOCK_EKLZ_NUM=2;
    public static final int LOCK_FP_CRC=4;
    public static final int LOCK_FP_IO=8;
    public static final int LOCK_PRN_IO=16;
    public static final int LOCK_PRN_ERR=32;

    /**
     * A bit set of LOCK_ constants, where zero means no lock. For example, 48 is 16|32, so
     * ComepayPrinter would report both paper end and offline.
     */
    private int lockFlags;
    private boolean lockedByPassword;
    private boolean eklzNearEnd;
    private boolean sessionTimedOut;
    private boolean memoryOver;
    private int usedSession;
    private int sessionDuration;

    public boolean isEklzNearEnd() {
        return eklzNearEnd;
    }

    public void setEklzNearEnd(boolean eklzNearEnd) {
        this.eklzNearEnd = eklzNearEnd;
    }

    public int getLockFlags() {
        return lockFlags;
    }

    public void setLockFlags(int lockFlags) {
        this.lockFlags = lockFlags;
    }

    public boolean isLockedByPassword() {
        return lockedByPassword;
    }

    public void setLockedByPassword(boolean lockedByPassword) {
        this.lockedByPassword = lockedByPassword;
    }

    public boolean isMemoryOver() {
        return memoryOver;
    }

    public void setMemoryOver(boolean memoryOver) {
        this.memoryOver = memoryOver;
    }

    public int getSessionDuration() {
        return sessionDuration;
    }

    public void setSessionDuration(int sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    public boolean isSessionTimedOut() {
        return sessionTimedOut;
    }

    public void setSessionTimedOut(boolean sessionTimedOut) {
        this.sessionTimedOut = sessionTimedOut;
    }

    public int getUsedSession() {
        return usedSession;
    }

    public void setUsedSession(int usedSession) {
        this.usedSession = usedSession;
    }

    @Override
    public String toString() {
        return "ComepayState{" +
                "lockFlags=" + lockFlags +
                ", lockedByPassword=" + lockedByPassword +
                ", eklzNearEnd=" + eklzNearEnd +
                ", sessionTimedOut=" + sessionTimedOut +
                ", memoryOver=" + memoryOver +
                ", usedSession=" + usedSession +
                ", sessionDuration=" + sessionDuration +
                '}';
    }
}
