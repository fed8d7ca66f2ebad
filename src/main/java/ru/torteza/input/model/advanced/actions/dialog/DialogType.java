package ru.torteza.input.model.advanced.actions.dialog;

/**
 * Тип диалога сценария.
 */
public enum DialogType {
    Error
}
