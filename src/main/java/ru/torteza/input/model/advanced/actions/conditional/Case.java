/*
 * One branch of a switch in a scenario: a value to compare against, or an expression of its own,
 * and the elements to run when this branch is taken. It is a plain serializable bean; nothing here
 * enforces that only one of value and expression is set.
 */
package ru.torteza.input.model.advanced.actions.conditional;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.advanced.actions.ActionElement;

/**
 * Ветка Switch: значение для сравнения или собственное условие, и ее элементы.
 */
public class Case implements Serializable {

    public static final long serialVersionUID = 0L;

    private String value;
    private String expression;
    private List<ActionElement> sequence;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<ActionElement> getSequence() {
        return sequence;
    }

    public void setSequence(List<ActionElement> sequence) {
        this.sequence = sequence;
    }

    @Override
    public String toString() {
        return "Case{value=" + value + ", expression=" + expression + ", sequence=" + sequence + '}';
    }
}
