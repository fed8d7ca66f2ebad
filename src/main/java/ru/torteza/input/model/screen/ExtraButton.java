package ru.torteza.input.model.screen;

import java.io.Serializable;

/**
 * An additional button of a screen: its caption and the action it reports when pressed.
 */
public class ExtraButton implements Serializable {

    public static final long serialVersionUID = 0L;

    private String title;
    private String action;

    public ExtraButton(String title, String action) {
        this.title = title;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "ExtraButton{title=" + title + ", action=" + action + '}';
    }
}
