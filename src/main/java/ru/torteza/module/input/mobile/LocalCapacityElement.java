/*
 * Immutable value for one city capacity line as LocalNumberExtractor reads it. convertNumber uses
 * validateRegex to pick the element and then replaceRegex with replacement to rewrite the number.
 * CityNumberValidator removes the $n group references from replacement to get the federal prefix.
 */
package ru.torteza.module.input.mobile;

import java.io.Serializable;

/**
 * Городская емкость: местный номер (validateRegex) переводится в федеральный заменой
 * replaceRegex на replacement; provider - код услуги оператора таких номеров (может быть null).
 */
public class LocalCapacityElement implements Serializable {

    public static final long serialVersionUID = 0L;

    private final String validateRegex;
    private final String replaceRegex;
    private final String replacement;
    private final Integer provider;

    public LocalCapacityElement(String validateRegex, String replaceRegex, String replacement, Integer provider) {
        this.validateRegex = validateRegex;
        this.replaceRegex = replaceRegex;
        this.replacement = replacement;
        this.provider = provider;
    }

    public String getValidateRegex() {
        return validateRegex;
    }

    public String getReplaceRegex() {
        return replaceRegex;
    }

    public String getReplacement() {
        return replacement;
    }

    public Integer getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        // Rebuilds the semicolon-separated form of the CSV line, printing null when there is no
        // provider.
        return validateRegex + ";" + replaceRegex + ";" + replacement + ";" + provider;
    }
}
