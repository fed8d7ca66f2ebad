/*
 * Adds to the base field the text a user sees: a literal title, a key for looking the title up in
 * the screen's messages, and a help text. It does not override init, so each subclass brings its
 * own preparation.
 */
package ru.torteza.input.model.field;

import ru.torteza.keeper.annotation.documentation.FieldDoc;

/**
 * Поле формы, которое видит пользователь: заголовок (или его ключ) и подсказка.
 */
public abstract class IdentityField extends Field {

    public static final long serialVersionUID = 0L;

    @FieldDoc("Заголовок поля")
    protected String title;

    @FieldDoc("Ключ заголовка поля в сообщениях экрана")
    protected String titleId;

    @FieldDoc("Подсказка к полю")
    protected String help;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }
}
