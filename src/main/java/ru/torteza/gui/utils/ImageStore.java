package ru.torteza.gui.utils;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Images of the skin. Banners are read by their url; a null width or height keeps the image's own.
 */
public interface ImageStore {

    public Image getBannerBySize(String url, Integer width, Integer height);

    /**
     * An animated GIF banner, which must stay an icon to keep moving.
     */
    public ImageIcon getGIFBannerBySize(String url, Integer width, Integer height);
}
