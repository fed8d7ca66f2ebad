package ru.torteza.skin.ntspay.factory;

/**
 * Второй слот фабрики скина (GuiOptions.skinFactory2): тот же скин ntspay.
 */
public class BsComponentFactory2 extends BsComponentFactory {
}
