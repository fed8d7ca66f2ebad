/*
 * Checked exception ExpressionCalculator throws for syntax errors, values of the wrong type, null
 * in ordering comparisons and division by zero.
 */
package ru.torteza.input.model.advanced.expression.calculator;

/**
 * Выражение не удалось вычислить.
 */
public class CalculateException extends Exception {

    public CalculateException(String message) {
        super(message);
    }

    public CalculateException(String message, Throwable cause) {
        super(message, cause);
    }
}
