package ru.torteza.gui.utils;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Map;

import ru.torteza.input.model.ModelEnvironment;

/**
 * Размер экрана, на котором работает приложение, и мелочи для экранов.
 */
public class ScreenUtil {

    private static Rectangle screenSize;

    /**
     * Размер задаётся при старте (из конфигурации или по монитору). Пока не задан, берётся размер
     * экрана по умолчанию.
     */
    public static synchronized Rectangle getScreenSize() {
        if (screenSize == null) {
            if (GraphicsEnvironment.isHeadless()) {
                return new Rectangle(0, 0, Scaler.BASE_WIDTH, Scaler.BASE_HEIGHT);
            }
            return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        }
        return screenSize;
    }

    /**
     * null оставляет прежний размер.
     */
    public static synchronized void setScreenSize(Rectangle size) {
        if (size != null) {
            screenSize = new Rectangle(size);
        }
    }

    /**
     * Данные экрана как окружение для инициализации полей.
     */
    public static ModelEnvironment toModel(final Map<String, Object> data) {
        return new ModelEnvironment() {
            public Map<String, Object> getData() {
                return data;
            }
        };
    }
}
