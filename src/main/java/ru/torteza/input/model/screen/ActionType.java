package ru.torteza.input.model.screen;

/**
 * The screen actions of the GUI kit (ru.torteza.gui2.screen.ActionType) under the input model's
 * name.
 */
public class ActionType extends ru.torteza.gui2.screen.ActionType {
}
