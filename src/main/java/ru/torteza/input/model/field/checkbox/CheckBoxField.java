/*
 * Describes a checkbox whose checked state stands for a fixed value, together with the text shown
 * for it. The field is typed CheckBox. Its init is empty, so unlike InputField it reads nothing
 * from the environment's data, and value keeps whatever the setter stored.
 */
package ru.torteza.input.model.field.checkbox;

import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Флажок: отмеченный дает значение value с отображаемым текстом text.
 */
public class CheckBoxField extends IdentityField {

    public static final long serialVersionUID = 0L;

    @FieldDoc("Значение отмеченного флажка")
    private String value;

    @FieldDoc("Отображаемый текст значения")
    private String text;

    public CheckBoxField() {
        setType(FieldType.CheckBox);
    }

    @Override
    public void init(ModelEnvironment environment) throws InitException {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
