package ru.torteza.reference.menu;

import java.io.Serializable;

/**
 * Ключ группы пунктов меню внутри категории.
 */
public class MenuGroupKey implements Serializable {

    static final long serialVersionUID = 1L;
}
