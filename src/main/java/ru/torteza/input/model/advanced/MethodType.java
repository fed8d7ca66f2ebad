package ru.torteza.input.model.advanced;

/**
 * HTTP-метод открываемой ссылки.
 */
public enum MethodType {
    GET, POST
}
