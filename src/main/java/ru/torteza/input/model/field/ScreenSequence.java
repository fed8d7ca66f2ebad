/*
 * Keeps the ordered list of a form's screen descriptions.
 */
package ru.torteza.input.model.field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Экраны формы, в порядке показа.
 */
public class ScreenSequence implements Serializable {

    public static final long serialVersionUID = 0L;

    private List<ScreenDescription> screens;

    public ScreenSequence() {
        this.screens = new ArrayList<ScreenDescription>();
    }

    /**
     * Keeps the caller's list itself, not a copy, so changes made through either reference are
     * shared. Unlike the no-argument constructor, it can leave screens null.
     */
    public ScreenSequence(List<ScreenDescription> screens) {
        this.screens = screens;
    }

    public List<ScreenDescription> getScreens() {
        return screens;
    }

    public void setScreens(List<ScreenDescription> screens) {
        this.screens = screens;
    }

    @Override
    public String toString() {
        return "ScreenSequence" + screens;
    }
}
