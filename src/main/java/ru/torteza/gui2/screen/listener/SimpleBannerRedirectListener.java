/*
 * Banner redirect handler: a service redirect goes to the screen listener when one is set, and a
 * label jump opens that label through the application environment. The banner id is ignored in
 * both cases.
 */
package ru.torteza.gui2.screen.listener;

import ru.torteza.app.AppEnvironment;
import ru.torteza.gui.screen.content.BannerRedirectListener;
import ru.torteza.gui2.screen.ScreenListener;

/**
 * Реализует переход по метке/сервису.
 */
public class SimpleBannerRedirectListener implements BannerRedirectListener {

    private ScreenListener listener;

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void onRedirect(int serviceId, Integer bannerId) {
        if (listener!=null){
            listener.onRedirect(serviceId);
        }
    }

    public void toLabel(int label, Integer bannerId) {
        AppEnvironment.getInstance().open(label);
    }
}
