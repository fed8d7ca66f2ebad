/*
 * Describes a display-only table. The field is typed Info and its init is empty, so it takes
 * nothing from the environment's data.
 */
package ru.torteza.input.model.field.table;

import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;

/**
 * Таблица данных (только показ).
 */
public class TableField extends IdentityField {

    public static final long serialVersionUID = 0L;

    public TableField() {
        setType(FieldType.Info);
    }

    @Override
    public void init(ModelEnvironment environment) throws InitException {
    }
}
