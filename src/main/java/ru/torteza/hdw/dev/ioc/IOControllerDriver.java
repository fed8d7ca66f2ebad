package ru.torteza.hdw.dev.ioc;

/**
 * Драйвер контроллера ввода-вывода; класс драйвера загружается по имени типа (IOControllerFactory).
 */
public interface IOControllerDriver {
}
