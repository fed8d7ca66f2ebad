package ru.torteza.gui.screen.content.banner;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.reference.service.Service;

/**
 * A banner on screen that gives way to the next one of its place once its show time is over.
 */
public class BannerManagerTask implements Runnable {

    private long start;
    private int showTime;
    private JPanel panel;
    private Service service;
    private String place;
    private int width;
    private int height;
    private RedirectListener listener;
    private Runnable callback;

    /**
     * @param start    when the banner was shown, ms
     * @param showTime how long it stays, ms
     */
    public BannerManagerTask(long start, int showTime, JPanel panel, Service service, String place, int width, int height,
                             RedirectListener listener, Runnable callback) {
        this.start = start;
        this.showTime = showTime;
        this.panel = panel;
        this.service = service;
        this.place = place;
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.callback = callback;
    }

    public boolean isDue(long now) {
        return now - start >= showTime;
    }

    /**
     * Puts the next banner of the place into the same panel, then runs the callback.
     */
    public void run() {
        AdvHelper.getImageBanner(panel, service, place, width, height, listener, callback, null, false);
        if (callback != null) {
            callback.run();
        }
    }
}
