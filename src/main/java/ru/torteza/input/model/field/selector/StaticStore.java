/*
 * An ItemsStore that returns a list held in the object itself. init ignores the environment, so
 * the items are whatever was passed to the constructor or to setItems.
 */
package ru.torteza.input.model.field.selector;

import java.util.List;

import ru.torteza.input.model.ModelEnvironment;
import ru.torteza.input.model.field.InitException;

/**
 * Неизменный список пунктов, заданный при создании.
 */
public class StaticStore implements ItemsStore {

    public static final long serialVersionUID = 0L;

    private List<SelectorItem> items;

    /**
     * Leaves items null, so getItems returns null until setItems is called.
     */
    public StaticStore() {
    }

    public StaticStore(List<SelectorItem> items) {
        this.items = items;
    }

    @Override
    public void init(ModelEnvironment environment) throws InitException {
        // the items are given, nothing to load
    }

    @Override
    public List<SelectorItem> getItems() {
        // Returns the stored list itself, not a copy.
        return items;
    }

    public void setItems(List<SelectorItem> items) {
        this.items = items;
    }
}
