/*
 * Numeric entry screen on the coffee background whose extra panel lists the drink's ingredients,
 * one label per element of the "#ingredients" list. fill lets the superclass build the fields
 * first. It then clears the extra panel and gives it a new single-column layout with no rows, so
 * each fill starts empty.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.util.List;

import javax.swing.JLabel;

import ru.torteza.input.model.field.InitException;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Настройка напитка ("coffee-info"): поле сахара с цифровой клавиатурой и состав напитка
 * (список "#ingredients" из данных).
 */
public class BsInfoCoffeeIngredientsScreen extends BsNumericCommonScreen {

    public BsInfoCoffeeIngredientsScreen() {
        super(BsImageStore.getInstance().getImage("bg_coffee.png"));
    }

    @Override
    protected void fill() throws InitException {
        super.fill();
        extraPanel.removeAll();
        extraPanel.setLayout(new TableLayout(new double[]{-1}, new double[0]));
        addLines(si.getData() == null ? null : si.getData().get("#ingredients"));
    }

    protected void addLines(Object list) {
        // Anything other than a List, including null, adds nothing. Each element's String.valueOf
        // text goes into a new row at the current row count, so later calls stack below earlier
        // lines.
        if (!(list instanceof List)) {
            return;
        }
        TableLayout tl = (TableLayout) extraPanel.getLayout();
        for (Object o : (List<?>) list) {
            int row = tl.getNumRow();
            tl.insertRow(row, TableLayout.PREFERRED);
            JLabel l = BsButtonFactory.createTextLabel();
            l.setText(String.valueOf(o));
            extraPanel.add(l, "0," + row);
        }
    }
}
