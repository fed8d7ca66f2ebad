package ru.torteza.input.model.screen.description;

/**
 * What screen to show and how: its type (the skin's screen code), decor and title.
 */
public class ScreenDescription {

    private String type;
    private String decor;
    private String title;

    public ScreenDescription() {
    }

    public ScreenDescription(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDecor() {
        return decor;
    }

    public void setDecor(String decor) {
        this.decor = decor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
