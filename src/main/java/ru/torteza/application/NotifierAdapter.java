/*
 * Passes hardware-layer Notifier messages to the application's default ProblemNotifier.
 */
package ru.torteza.application;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.hdw.Notifier;

public class NotifierAdapter implements Notifier {
    public void notify(String message) {
        ProblemNotifier.getDefaultNotifier().onProblem(message);
    }
}
