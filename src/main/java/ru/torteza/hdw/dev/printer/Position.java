package ru.torteza.hdw.dev.printer;

/**
 * Позиция (товар или комиссия) операции, печатаемой на ККМ.
 */
public class Position {
}
