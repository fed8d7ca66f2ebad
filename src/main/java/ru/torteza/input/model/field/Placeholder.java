/*
 * Fills a slot in a form row with nothing to show or enter. Its type is fixed to Placeholder, and
 * init does nothing, so it needs no data.
 */
package ru.torteza.input.model.field;

import ru.torteza.input.model.ModelEnvironment;

/**
 * Пустое место в строке формы.
 */
public class Placeholder extends Field {

    public static final long serialVersionUID = 0L;

    public Placeholder() {
        setType(FieldType.Placeholder);
    }

    @Override
    public void init(ModelEnvironment environment) throws InitException {
    }
}
