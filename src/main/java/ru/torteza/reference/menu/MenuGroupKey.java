/*
 * A value key pairing a menu item id with an optional hotkey position. It is meant for
 * equality-based lookups: equals and hashCode use the same two fields, so equal keys always hash
 * alike. Nothing in the class reassigns the fields after construction.
 */
package ru.torteza.reference.menu;

import java.io.Serializable;
import java.util.Objects;

/**
 * Ключ группы пунктов меню внутри категории.
 */
public class MenuGroupKey implements Serializable {

    static final long serialVersionUID = 1L;
    private int idMenuItem;
    private Short hotkeyPosition;

    public MenuGroupKey(int idMenuItem, Short hotkeyPosition) {
        this.idMenuItem = idMenuItem;
        this.hotkeyPosition = hotkeyPosition;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MenuGroupKey)) {
            return false;
        }
        MenuGroupKey oth = (MenuGroupKey) obj;
        // Objects.equals treats two null positions as equal, so (5, null) matches (5, null) but
        // not (5, 1).
        return idMenuItem == oth.idMenuItem && Objects.equals(hotkeyPosition, oth.hotkeyPosition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idMenuItem, hotkeyPosition);
    }
}
