/*
 * Process-wide holder of four skin fonts. Setters store base fonts, and each getter derives a font
 * of the requested size from its base. Until a base font is set, the getter falls back to a JDK
 * sans-serif font with that getter's style and the size rounded to whole points.
 */
package ru.torteza.skin.ntspay.bundle;

import java.awt.Font;

/**
 * Шрифты скина, заданные при загрузке опций (BsComponentFactory.loadByFolder).
 */
public class FontFactory {
    private static final FontFactory instance = new FontFactory();

    private Font regularFont;
    private Font boldFont;
    private Font tahomaFont;
    private Font gothamFont;

    public static FontFactory getInstance() {
        return instance;
    }

    public void setRegularFont(Font regularFont) {
        this.regularFont = regularFont;
    }

    public void setBoldFont(Font boldFont) {
        this.boldFont = boldFont;
    }

    public void setTahomaFont(Font tahomaFont) {
        this.tahomaFont = tahomaFont;
    }

    public void setGothamFont(Font gothamFont) {
        this.gothamFont = gothamFont;
    }

    public Font getRegularFont(float size) {
        return derive(regularFont, Font.PLAIN, size);
    }

    public Font getBoldFont(float size) {
        return derive(boldFont, Font.BOLD, size);
    }

    /**
     * The Tahoma and Gotham getters pass BOLD, but style is used only in the fallback;
     * deriveFont(size) keeps the base font's own style.
     */
    public Font getTahomaFont(float size) {
        return derive(tahomaFont, Font.BOLD, size);
    }

    public Font getGothamFont(float size) {
        return derive(gothamFont, Font.BOLD, size);
    }

    // до загрузки опций шрифтов нет: берём логический шрифт JDK
    private Font derive(Font font, int style, float size) {
        if (font == null) {
            // The size is rounded to the nearest int, so 16.5f becomes 17.
            return new Font(Font.SANS_SERIF, style, Math.round(size));
        }
        // deriveFont returns a new Font, so the stored base font is never changed.
        return font.deriveFont(size);
    }
}
