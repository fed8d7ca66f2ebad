package ru.torteza.gui.factory;

/**
 * Kinds of fixed content screens a skin may make (see AbstractComponentFactory.createScreen).
 */
public enum ContentScreenType {
}
