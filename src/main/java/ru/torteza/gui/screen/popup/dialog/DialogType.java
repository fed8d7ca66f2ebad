/*
 * Kinds a dialog can be: informational, warning, error, question or custom.
 */
package ru.torteza.gui.screen.popup.dialog;

public enum DialogType {
    Info,
    Warning,
    Error,
    Question,
    Custom
}
