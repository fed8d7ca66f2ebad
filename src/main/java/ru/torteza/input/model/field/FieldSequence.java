/*
 * Keeps one screen's fields in display order and prepares them together. initFields passes the
 * same environment to each field's init in list order, so the first InitException stops the pass
 * and the later fields stay unprepared.
 */
package ru.torteza.input.model.field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.ModelEnvironment;

/**
 * Поля одного экрана, в порядке показа.
 */
public class FieldSequence implements Serializable {

    public static final long serialVersionUID = 0L;

    private List<IdentityField> fields;

    public FieldSequence() {
        this.fields = new ArrayList<IdentityField>();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this sequence; a
     * null list throws here.
     */
    public FieldSequence(List<? extends IdentityField> fields) {
        this.fields = new ArrayList<IdentityField>(fields);
    }

    public List<IdentityField> getFields() {
        return fields;
    }

    public void setFields(List<IdentityField> fields) {
        this.fields = fields;
    }

    /**
     * Готовит каждое поле по данным формы и возвращает поля.
     */
    public List<IdentityField> initFields(ModelEnvironment environment) throws InitException {
        // A list set to null through setFields is skipped, and null is returned.
        if (fields != null) {
            for (IdentityField f : fields) {
                f.init(environment);
            }
        }
        return fields;
    }

    @Override
    public String toString() {
        return "FieldSequence" + fields;
    }
}
