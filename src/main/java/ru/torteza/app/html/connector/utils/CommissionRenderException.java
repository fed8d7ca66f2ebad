package ru.torteza.app.html.connector.utils;

/**
 * Failure to render the commission template.
 */
public class CommissionRenderException extends Exception {

    public CommissionRenderException(Exception cause) {
        super(cause);
    }
}
