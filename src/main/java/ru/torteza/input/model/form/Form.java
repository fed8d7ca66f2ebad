/*
 * Wraps the ScreenSequence of a form so the whole form can be stored and passed as one
 * serializable object.
 */
package ru.torteza.input.model.form;

import java.io.Serializable;

import ru.torteza.input.model.field.ScreenSequence;

/**
 * Форма: последовательность экранов с полями.
 */
public class Form implements Serializable {

    public static final long serialVersionUID = 0L;

    private ScreenSequence screenSequence;

    /**
     * Only this constructor creates a sequence; the other constructor and the setter store
     * whatever they are given, null included.
     */
    public Form() {
        this.screenSequence = new ScreenSequence();
    }

    public Form(ScreenSequence screenSequence) {
        this.screenSequence = screenSequence;
    }

    public ScreenSequence getScreenSequence() {
        return screenSequence;
    }

    public void setScreenSequence(ScreenSequence screenSequence) {
        this.screenSequence = screenSequence;
    }
}
