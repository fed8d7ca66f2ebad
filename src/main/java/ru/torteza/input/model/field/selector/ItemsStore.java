/*
 * Supplies selector items. init receives the model environment before the items are read through
 * getItems.
 */
package ru.torteza.input.model.field.selector;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.field.InitException;

/**
 * Источник пунктов селектора.
 */
public interface ItemsStore extends Serializable {

    void init(ModelEnvironment environment) throws InitException;

    List<SelectorItem> getItems();
}
