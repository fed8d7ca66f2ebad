package ru.torteza.reference.menu;

import java.io.Serializable;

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
}
