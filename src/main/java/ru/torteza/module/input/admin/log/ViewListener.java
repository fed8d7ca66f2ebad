package ru.torteza.module.input.admin.log;

/**
 * Получатель строк лога от ViewAppender.
 */
public interface ViewListener {

    void append(String text);
}
