package ru.torteza.gui.useraction;

/**
 * Time of the last user action (a touch), for the inactivity timeouts.
 */
public class UserAction {

    private static final UserAction instance = new UserAction();

    private volatile long last = System.currentTimeMillis();

    public static UserAction getInstance() {
        return instance;
    }

    public void update() {
        last = System.currentTimeMillis();
    }

    /**
     * True when no user action came for the given number of seconds.
     */
    public boolean isElapsed(int seconds) {
        return System.currentTimeMillis() - last >= seconds * 1000L;
    }
}
