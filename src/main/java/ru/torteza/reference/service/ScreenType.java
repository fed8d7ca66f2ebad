package ru.torteza.reference.service;

import java.io.Serializable;

/**
 * Экран терминала, на котором показывается меню или категория.
 */
public class ScreenType implements Serializable {

    static final long serialVersionUID = 1L;
    private String imgPrefix;

    public String getImgPrefix() {
        return imgPrefix;
    }
}
