/*
 * Describes an input whose value is picked from a dictionary as the user types, with limits on
 * when suggestions start and how many appear. The field is typed as Letter. init only checks that
 * a dictionary is set and does not read the environment.
 */
package ru.torteza.input.model.field.autocomplete;

import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Поле с подбором значения из словаря по первым введенным символам.
 */
public class AutoCompleteField extends IdentityField {

    public static final long serialVersionUID = 0L;

    @FieldDoc("Словарь поля")
    private AutoCompleteStore dataStore;

    @FieldDoc("Поле можно не заполнять")
    private boolean optional;

    /**
     * By default suggestions start after 1 typed character and show at most 10 items. The setters
     * accept any int without checks.
     */
    @FieldDoc("Сколько символов нужно ввести до подбора")
    private int minChars = 1;

    @FieldDoc("Наибольшее число предлагаемых значений")
    private int maxItems = 10;

    public AutoCompleteField() {
        setType(FieldType.Letter);
    }

    @Override
    public void init(ModelEnvironment environment) throws InitException {
        // A missing dictionary makes preparation fail with an InitException that names the field
        // id.
        if (dataStore == null) {
            throw new InitException("Autocomplete " + id + " has no data store");
        }
    }

    public AutoCompleteStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(AutoCompleteStore dataStore) {
        this.dataStore = dataStore;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public int getMinChars() {
        return minChars;
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }
}
