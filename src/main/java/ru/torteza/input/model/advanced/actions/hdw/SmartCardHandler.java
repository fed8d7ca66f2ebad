package ru.torteza.input.model.advanced.actions.hdw;

/**
 * Смарт-карта в картридере терминала, доступная сценарию.
 */
public interface SmartCardHandler {
}
