package ru.torteza.gui.utils;

import java.awt.Rectangle;

/**
 * Пересчёт размеров из базового разрешения экрана (1280x1024), под которое свёрстаны экраны, в
 * текущее разрешение (ScreenUtil.getScreenSize()).
 */
public class Scaler {

    public static final int BASE_WIDTH = 1280;
    public static final int BASE_HEIGHT = 1024;

    /**
     * Ширина в пикселях текущего экрана.
     */
    public static int x(int x) {
        Rectangle screen = ScreenUtil.getScreenSize();
        return (int) Math.round((double) x * screen.width / BASE_WIDTH);
    }

    /**
     * Высота в пикселях текущего экрана.
     */
    public static int y(int y) {
        Rectangle screen = ScreenUtil.getScreenSize();
        return (int) Math.round((double) y * screen.height / BASE_HEIGHT);
    }
}
