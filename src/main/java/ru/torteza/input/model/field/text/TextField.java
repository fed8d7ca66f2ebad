/*
 * Holds the settings of a text input field on top of InputField: an example value, text shown
 * before and after the value, a length limit and whether input is hidden; each new instance starts
 * as a Letter field.
 */
package ru.torteza.input.model.field.text;

import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InputField;
import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Текстовое поле ввода.
 */
public class TextField extends InputField {

    public static final long serialVersionUID = 0L;

    @FieldDoc("Пример значения")
    private String exampleValue;

    @FieldDoc("Текст перед значением")
    private String prefix;

    @FieldDoc("Текст после значения")
    private String postfix;

    /**
     * The stored value is only kept here; this class does not check any value against it.
     */
    @FieldDoc("Максимальная длина значения (0 - без ограничения)")
    private int maxLength;

    @FieldDoc("Значение скрывается при вводе")
    private boolean secure;

    public TextField() {
        // The type is set here, so a new field is a Letter field until setType is called again.
        setType(FieldType.Letter);
    }

    public String getExampleValue() {
        return exampleValue;
    }

    public void setExampleValue(String exampleValue) {
        this.exampleValue = exampleValue;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public String toString() {
        // id, title and validator are inherited from InputField; prefix, postfix, example value
        // and secure are not included in this string.
        return "TextField [id='" + id + "', title='" + title + "', maxLength=" + maxLength + ", validator=" + validator + "]";
    }
}
