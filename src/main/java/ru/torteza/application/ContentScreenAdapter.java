package ru.torteza.application;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui2.screen.CommonScreen;

/**
 * Экран модуля (CommonScreen) в области содержимого оболочки.
 */
public class ContentScreenAdapter implements ContentScreen {

    protected final CommonScreen screen;

    public ContentScreenAdapter(CommonScreen screen) {
        if (screen == null) throw new IllegalArgumentException("Нуждаюсь в CommonScreen");
        this.screen = screen;
    }

    public JPanel getPanel() {
        return screen.getPanel();
    }

    public void afterShow() {
    }

    public void afterHide() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + screen + "}";
    }
}
