package ru.torteza.gui2.screen;

import ru.torteza.input.model.field.selector.SelectorItem;

/**
 * One choice of a selector screen: its value, its title and the selector item it comes from
 * (title2, a second caption, is not shown by any selector).
 */
public class ComboBoxItem {

    private String value;
    private String title;
    private SelectorItem item;

    public ComboBoxItem(String value, String title, String title2, SelectorItem item) {
        this.value = value;
        this.title = title;
        this.item = item;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public SelectorItem getItem() {
        return item;
    }
}
