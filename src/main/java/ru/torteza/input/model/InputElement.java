package ru.torteza.input.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Введенное значение поля формы с битами свойств (2048 - PRIVATE: значение не пишется в лог).
 */
public class InputElement implements Serializable {

    static final long serialVersionUID = 1L;

    /** Сколько последних символов остаются видны в маскированном значении */
    private static final int VISIBLE_TAIL = 4;

    private String key;

    private String keyTitle;

    /** Ключ заголовка в сообщениях экрана */
    private String keyTitleId;

    private int flags;

    /** Введенное значение */
    private String value;

    /** Значение без форматирования (как его ввели) */
    private String originalValue;

    /** Отображаемое значение */
    private String valueTitle;

    /** Другие написания значения (для поиска) */
    private List<String> alternatives;

    public InputElement() {
    }

    /**
     * The value stands also as its original and its displayed value.
     */
    public InputElement(String key, String keyTitle, String value) {
        this(key, keyTitle, value, 0);
    }

    public InputElement(String key, String keyTitle, String value, int flags) {
        this(key, keyTitle, value, value, value, flags);
    }

    public InputElement(String key, String keyTitle, String value, String valueTitle, int flags) {
        this.key = key;
        this.keyTitle = keyTitle;
        this.value = value;
        this.valueTitle = valueTitle;
        this.flags = flags;
    }

    public InputElement(String key, String keyTitle, String value, String originalValue, String valueTitle, int flags) {
        this(key, keyTitle, value, valueTitle, flags);
        this.originalValue = originalValue;
    }

    public InputElement(String key, String keyTitle, List<String> alternatives, String value, String originalValue,
            String valueTitle, int flags) {
        this(key, keyTitle, value, originalValue, valueTitle, flags);
        this.alternatives = alternatives;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyTitle() {
        return keyTitle;
    }

    public void setKeyTitle(String keyTitle) {
        this.keyTitle = keyTitle;
    }

    public String getKeyTitleId() {
        return keyTitleId;
    }

    public void setKeyTitleId(String keyTitleId) {
        this.keyTitleId = keyTitleId;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getValueTitle() {
        return valueTitle;
    }

    public void setValueTitle(String valueTitle) {
        this.valueTitle = valueTitle;
    }

    /**
     * Never null: an element without alternatives gives an empty list.
     */
    public List<String> getAlternatives() {
        return alternatives == null ? new ArrayList<String>() : alternatives;
    }

    /**
     * The value with every character but the last four replaced by '*'.
     */
    public String getMaskedValue() {
        if (value == null) {
            return null;
        }
        int open = Math.min(VISIBLE_TAIL, value.length() / 2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length() - open; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - open)).toString();
    }

    /**
     * A PRIVATE element shows only its masked value.
     */
    @Override
    public String toString() {
        if (hasFlag(InputElementConsts.PRIVATE)) {
            return "InputElement [key='" + key + "', value='" + getMaskedValue() + "', flags=" + flags + "]";
        }
        return "InputElement [key='" + key + "', keyTitle='" + keyTitle + "', value='" + value + "', valueTitle='"
                + valueTitle + "', flags=" + flags + "]";
    }
}
