package ru.torteza.hardware.search;

/**
 * Устройство не найдено на порту
 */
public class NotFoundException extends Exception {

    public NotFoundException(String message) {
        super(message);
    }
}
