/*
 * Reports a missing i18n message key once through the default ProblemNotifier, and does nothing
 * when none is set.
 */
package ru.torteza.system.util;

import i18n.NoMessageListener;

import ru.torteza.app.ProblemNotifier;

/**
 * Ошибки локализации i18n
 */
public class NoMessageListenerImpl implements NoMessageListener{
    public void noMessage(String key) {
        if(ProblemNotifier.getDefaultNotifier() != null)
            ProblemNotifier.getDefaultNotifier().onProblemOnce("No Message: " + key);
    }
}
