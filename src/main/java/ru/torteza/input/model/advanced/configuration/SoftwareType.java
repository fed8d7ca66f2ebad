package ru.torteza.input.model.advanced.configuration;

/**
 * Программа, в которой работает модель ввода.
 */
public enum SoftwareType {
    Terminal
}
