/*
 * Routes fault reports through one process-wide notifier kept in a static field. The static
 * methods forward to it and do nothing until setDefaultNotifier has been given a non-null
 * instance. Subclasses decide what a problem, a one-time problem and a restart request lead to.
 * onError has no static forwarder and must be called on an instance.
 */
package ru.torteza.app;

/**
 * Reports faults of the program. The static methods go to the default notifier and do nothing
 * while none is set.
 */
public abstract class ProblemNotifier {

    private static ProblemNotifier defaultNotifier;

    public static ProblemNotifier getDefaultNotifier() {
        return defaultNotifier;
    }

    public static void setDefaultNotifier(ProblemNotifier notifier) {
        defaultNotifier = notifier;
    }

    public static void notifyProblem(String message) {
        if (defaultNotifier != null) {
            defaultNotifier.onProblem(message);
        }
    }

    public static void notifyProblemOnce(String message) {
        if (defaultNotifier != null) {
            defaultNotifier.onProblemOnce(message);
        }
    }

    public static void requestRestart(String cause) {
        if (defaultNotifier != null) {
            defaultNotifier.onRequestRestart(cause);
        }
    }

    public abstract void onError(Exception ex);

    public abstract void onProblem(String message);

    public abstract void onProblemOnce(String message);

    public abstract void onRequestRestart(String cause);
}
