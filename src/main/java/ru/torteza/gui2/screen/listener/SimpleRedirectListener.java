/*
 * Redirect handler that passes a service redirect to the screen listener, doing nothing when none
 * is set, and opens a label through the application environment singleton.
 */
package ru.torteza.gui2.screen.listener;

import ru.torteza.app.AppEnvironment;
import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.gui2.screen.ScreenListener;

/**
 * Реализует переход по метке/сервису.
 */
public class SimpleRedirectListener implements RedirectListener {

    private ScreenListener listener;

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void onRedirect(int serviceId) {
        if (listener!=null){
            listener.onRedirect(serviceId);
        }
    }

    public void toLabel(int label) {
        AppEnvironment.getInstance().open(label);
    }
}
