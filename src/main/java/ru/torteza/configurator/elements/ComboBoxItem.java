/*
 * Pairs a value with the text a combo box shows for it. Equality and the hash code depend only on
 * the value and ignore the title, so a new item with the same value matches an item already in the
 * list.
 */
package ru.torteza.configurator.elements;

/**
 * Элемент выпадающего списка: значение и его заголовок.
 */
public class ComboBoxItem {

    private Object object;
    private String title;

    public ComboBoxItem(Object object, String title) {
        this.object = object;
        this.title = title;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Элементы равны, если равны их значения
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComboBoxItem)) {
            return false;
        }
        Object other = ((ComboBoxItem) obj).object;
        return object == null ? other == null : object.equals(other);
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, which agrees with equals, where two null values are equal.
        return object == null ? 0 : object.hashCode();
    }
}
