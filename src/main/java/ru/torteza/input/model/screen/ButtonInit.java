package ru.torteza.input.model.screen;

import java.io.Serializable;

/**
 * A button of a screen: its caption (null - the skin's own) and whether it can be pressed.
 */
public class ButtonInit implements Serializable {

    public static final long serialVersionUID = 0L;

    private String title;
    private boolean enable = true;

    public ButtonInit(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ButtonInit{title=" + title + ", enable=" + enable + '}';
    }
}
