package ru.torteza.input.model.screen.description;

/**
 * The screen where money is put in; its type is "sum" unless set otherwise (a variant such as
 * "sum-credit").
 */
public class SumScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    public SumScreenDescription() {
        super("sum");
    }
}
