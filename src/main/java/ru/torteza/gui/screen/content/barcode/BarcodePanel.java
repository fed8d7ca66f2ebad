package ru.torteza.gui.screen.content.barcode;

import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Облик экрана сканера (скин): поле, куда сканер вводит строку, кнопки, подсказки.
 */
public abstract class BarcodePanel extends JPanel {

    /**
     * Поле, в которое сканер (как клавиатура) вводит данные.
     */
    public abstract JTextComponent getTextArea();

    public abstract AbstractButton getNext();

    public abstract AbstractButton getExit();

    public abstract void init(Locale locale);

    /**
     * Картинка услуги (имя изображения).
     */
    public abstract void setInfo(String image);

    public abstract void setStage(BarcodeStage stage);

    /**
     * Данные не разобраны.
     */
    public abstract void setError();

    /**
     * Разобранные значения.
     */
    public abstract void setView(String[] values);
}
