/*
 * Barcode-reading content screen. setField gives it the menu item, the parser name and the locale,
 * and each added listener receives the parsed result or the exit.
 */
package ru.torteza.gui.screen.content.barcode;

import java.util.Locale;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.reference.menu.MenuItem;

/**
 * Экран чтения штрих-кода для услуги.
 */
public interface BarcodeScreen extends ContentScreen {

    public void setField(MenuItem menuItem, BarcodeField field, Locale locale);

    public void addListener(BarcodeListener listener);
}
