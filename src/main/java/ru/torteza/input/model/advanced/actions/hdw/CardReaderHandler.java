package ru.torteza.input.model.advanced.actions.hdw;

/**
 * Картридер терминала, доступный сценарию.
 */
public interface CardReaderHandler {
}
