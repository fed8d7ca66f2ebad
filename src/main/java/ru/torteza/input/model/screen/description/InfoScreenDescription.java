/*
 * Adds an info text to a screen description; the default type is "info", and the second
 * constructor lets the caller choose another type.
 */
package ru.torteza.input.model.screen.description;

/**
 * A screen that shows a text (info).
 */
public class InfoScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    private String info;

    public InfoScreenDescription() {
        super("info");
    }

    public InfoScreenDescription(String type) {
        super(type);
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
