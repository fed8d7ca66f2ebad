/*
 * Describes one scenario action as a serializable bean: the type string that
 * ActionMap.getActionByType matches on, a button title and the list of ActionElement steps to run.
 * The no-argument constructor leaves every field null, and the two-argument one leaves sequence
 * null.
 */
package ru.torteza.input.model.advanced.actions;

import java.io.Serializable;
import java.util.List;

/**
 * Действие сценария: тип (по нему действие ищется в ActionMap), заголовок кнопки и
 * последовательность выполняемых элементов.
 */
public class Action implements Serializable {

    public static final long serialVersionUID = 0L;

    private String type;
    private String title;
    private List<ActionElement> sequence;

    public Action() {
    }

    public Action(String type, String title) {
        this.type = type;
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * May be null; ActionContext treats a null sequence as an empty one.
     */
    public List<ActionElement> getSequence() {
        return sequence;
    }

    public void setSequence(List<ActionElement> sequence) {
        this.sequence = sequence;
    }

    @Override
    public String toString() {
        return "Action{type=" + type + ", title=" + title + ", sequence=" + sequence + '}';
    }
}
