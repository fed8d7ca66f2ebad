package ru.torteza.input.model.field.text;

import java.util.List;

/**
 * Значение верно, если оно целиком совпадает хотя бы с одним выражением из regexes и ни с одним
 * из excludes (null - исключений нет). Пустое значение (null) неверно.
 */
public class RegexValidator implements Validator {

    public static final long serialVersionUID = 0L;

    private final List<String> regexes;
    private final List<String> excludes;

    public RegexValidator(List<String> regexes, List<String> excludes) {
        this.regexes = regexes;
        this.excludes = excludes;
    }

    @Override
    public boolean validate(String value) {
        if (value == null || regexes == null) {
            return false;
        }
        if (excludes != null) {
            for (String ex : excludes) {
                if (value.matches(ex)) {
                    return false;
                }
            }
        }
        for (String regex : regexes) {
            if (value.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getRegexes() {
        return regexes;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    @Override
    public String toString() {
        return "RegexValidator{regexes=" + regexes + ", excludes=" + excludes + '}';
    }
}
