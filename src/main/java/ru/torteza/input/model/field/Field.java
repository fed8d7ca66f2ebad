/*
 * Abstract base for input fields, read from and written to JSON through the "@cls" property, whose
 * names map to concrete subclasses. It holds the field's id, a bit mask of flags, required and
 * existence markers, and row and width placement. The kind of field is fixed by subclasses through
 * setType, and the is* predicates compare against it. Subclasses prepare themselves from the model
 * environment in init. Because the predicates call equals on type, type must be set before any of
 * them is used; otherwise they throw NullPointerException.
 */
package ru.torteza.input.model.field;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;

import java.io.Serializable;

import ru.torteza.input.model.InputElementConsts;
import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.field.autocomplete.AutoCompleteField;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.input.model.field.date.DateField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.dependent.DependentSelectorField;
import ru.torteza.input.model.field.table.TableField;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Базовый класс поля ввода
 * 
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = As.PROPERTY, property = "@cls")
@JsonSubTypes({ @Type(value = TextField.class, name = "f-text"), @Type(value = NumericField.class, name = "f-numeric"),
        @Type(value = SelectorField.class, name = "f-selector"), @Type(value = DateField.class, name = "f-date"),
        @Type(value = CheckBoxField.class, name = "f-checkbox"),
        @Type(value = DependentSelectorField.class, name = "f-dependent-selector"),
        @Type(value = AutoCompleteField.class, name = "f-autocomplete"),
        @Type(value = TableField.class, name = "f-tablefield"),
		@Type(value = Placeholder.class, name = "f-placeholder")})
@JsonInclude(Include.NON_NULL)
public abstract class Field extends InputElementConsts implements Serializable {
	
	public static final long serialVersionUID = 0;

    protected String id;

    // Bit mask tested by hasFlag; each flag is expected to be a separate bit.
    @FieldDoc("Флаги поля ввода")
    protected int flags;

    // Has no public setter, so only subclasses decide the kind, through setType.
    private FieldType type;

    private boolean exist;

    // Defaults to true, so a field is required unless something turns it off; no setter is shown
    // here.
    @FieldDoc("Флаг обязательности заполнения поля")
    protected boolean required = true;

    @FieldDoc("Идентификатор строки в которой будет расположено поле")
    protected String rowId;

    // NON_DEFAULT leaves the width out of the JSON when it is 0, the int default.
    @FieldDoc("Ширина поля ввода при размещении в одной строке")
    @JsonInclude(Include.NON_DEFAULT)
    protected int width;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public FieldType getType() {
        return type;
    }

    // Final so that subclasses can call it but cannot override it.
    protected final void setType(FieldType type) {
        this.type = type;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    // Letter and Numeric both count as input. JsonIgnore keeps this derived value, and the other
    // predicates, out of the JSON.
    @JsonIgnore
    public boolean isInput() {
        return type.equals(FieldType.Letter) || type.equals(FieldType.Numeric);
    }

    @JsonIgnore
    public boolean isNumeric() {
        return type.equals(FieldType.Numeric);
    }

    @JsonIgnore
    public boolean isSelector() {
        return type.equals(FieldType.Selector);
    }

    @JsonIgnore
    public boolean isDate() {
        return type.equals(FieldType.Date);
    }

    @JsonIgnore
    public boolean isSet() {
        return type.equals(FieldType.Set);
    }

    @JsonIgnore
    public boolean isInfo() {
        return type.equals(FieldType.Info);
    }

    @JsonIgnore
    public boolean isCheckBox() {
        return type.equals(FieldType.CheckBox);
    }

    @JsonIgnore
    public boolean isPlaceholder() {
        return type.equals(FieldType.Placeholder);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    // True when any bit of flag is also set in flags. Example: flags 5 (binary 101) with flag 4
    // gives 4, so true; with flag 2 it gives 0, so false. A result that uses the sign bit is
    // negative and therefore tests false.
    public boolean hasFlag(int flag) {
        return (flags & flag) > 0;
    }

    public boolean isRequired() {
        return required;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    // Each subclass prepares its own data from the environment and signals failure with
    // InitException.
    public abstract void init(ModelEnvironment environment) throws InitException;

    @Override
    public String toString() {
        return "Field [id='" + id + "', type=" + type + ", exist=" + exist + "]";
    }
}
