package ru.torteza.gui.components.button;

/**
 * A ClickButton that carries a value.
 */
public class DataButton<T> extends ClickButton {

    private T data;

    public DataButton(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
