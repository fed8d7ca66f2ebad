/*
 * Handles a press on a banner. A referred service id takes precedence over a label when deciding
 * where to redirect. Afterwards a click statistic is recorded for the banner, whenever both banner
 * and listener are present.
 */
package ru.torteza.gui.screen.content.banner;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import ru.torteza.app.AppEnvironment;
import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Banner;

public class BannerMouseListener extends MouseAdapter {

    private Banner banner;
    private RedirectListener listener;

    public BannerMouseListener(Banner banner, RedirectListener listener) {
        this.banner = banner;
        this.listener = listener;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (this.listener != null && this.banner != null) {
            if (this.banner.getIdReferService() != null) {
                this.listener.onRedirect(this.banner.getIdReferService());
            } else if (this.banner.getLabel() != null) {
                this.listener.toLabel(this.banner.getLabel());
            }
            // The click is counted even when the banner has neither a service id nor a label.
            AppEnvironment.getInstance().addAdvEvent(banner.getId(), AdvStatisticType.BannerClick);
        }
    }
}
