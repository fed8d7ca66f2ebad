package ru.torteza.parser.uni.v2;

import java.util.Locale;

/**
 * Что парсер полей знает о разбираемой форме: язык.
 */
public class FormParserContext {

    private final Locale locale;

    public FormParserContext(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
