/*
 * Holds the rules for typed input together with the field's current value. Every rule field starts
 * non-null, so a field configured without rules still has a validator, formatters, a filter and a
 * modificator. init reads the value from the environment's data under the field id, and getValue
 * falls back to defaultValue whenever no value was read or set.
 */
package ru.torteza.input.model.field;

import java.util.Collections;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.field.text.Filter;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.Validator;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Поле ввода с клавиатуры: фильтр символов, проверка, форматирование и модификация значения.
 * Без заданных правил поле принимает любое значение и показывает его как есть.
 */
public abstract class InputField extends IdentityField {

    public static final long serialVersionUID = 0L;

    @FieldDoc("Клавиатура поля")
    protected Keyboard keyboard;

    @FieldDoc("Проверка значения")
    protected Validator validator = new RegexValidator(Collections.singletonList(".*"), null);

    @FieldDoc("Форматирование значения при вводе")
    protected Formatter formatter = new VoidFormatter();

    @FieldDoc("Форматирование значения в данных")
    protected Formatter dataFormatter = new VoidFormatter();

    @FieldDoc("Фильтр вводимых символов")
    protected Filter filter = new VoidFilter();

    @FieldDoc("Модификация значения перед отправкой")
    protected Modificator modificator = new VoidModificator();

    @FieldDoc("Регулярное выражение значения, которое принимается, хотя не прошло проверку")
    protected String failRegex;

    @FieldDoc("Значение по умолчанию")
    protected String defaultValue;

    @FieldDoc("Только для чтения")
    protected boolean readOnly;

    /**
     * Holds the value read by init or stored by setValue. Null means there is none, and getValue
     * then returns defaultValue.
     */
    private String value;

    /**
     * Значение из данных формы под id поля, иначе значение по умолчанию.
     */
    @Override
    public void init(ModelEnvironment environment) throws InitException {
        // Cleared first so that a value from an earlier init does not survive when the new data
        // lacks this id or holds something else under it.
        value = null;
        if (environment != null && environment.getData() != null) {
            Object obj = environment.getData().get(id);
            // Entries that are not InputElement, including null, leave value null. For example, a
            // plain String stored under the id makes getValue() return defaultValue.
            if (obj instanceof InputElement) {
                value = ((InputElement) obj).getValue();
            }
        }
    }

    public String getValue() {
        // Example: with value null and defaultValue "0" this returns "0"; after setValue("5") it
        // returns "5". An empty string read from the data counts as a value and hides the default.
        return value != null ? value : defaultValue;
    }

    /**
     * Passing null brings back the fallback to defaultValue.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
    }

    public Validator getValidator() {
        return validator;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public Formatter getDataFormatter() {
        return dataFormatter;
    }

    public void setDataFormatter(Formatter dataFormatter) {
        this.dataFormatter = dataFormatter;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Modificator getModificator() {
        return modificator;
    }

    public void setModificator(Modificator modificator) {
        this.modificator = modificator;
    }

    public String getFailRegex() {
        return failRegex;
    }

    public void setFailRegex(String failRegex) {
        this.failRegex = failRegex;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
