package ru.torteza.hdw;

/**
 * Получатель сообщений о проблемах оборудования.
 */
public interface Notifier {

    void notify(String message);
}
