package ru.torteza.gui.screen.content;

/**
 * A RedirectListener that is also told which banner led there.
 */
public interface BannerRedirectListener {

    public void onRedirect(int serviceId, Integer bannerId);

    public void toLabel(int label, Integer bannerId);
}
