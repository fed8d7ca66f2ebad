package ru.torteza.input.model.screen.description;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.ExtraButton;

/**
 * What screen to show and how: its type (the skin's screen code), decor and title, the fields it
 * shows, its buttons (action name, such as "Next" or "Prev", to its ButtonInit; a button without
 * an entry is not shown), an extra button, the barcode scanner it listens to and the sound played
 * when it opens.
 */
public class ScreenDescription implements Serializable, Cloneable {

    public static final long serialVersionUID = 0L;

    private String id;
    private String type;
    private String decor;
    private String title;
    private FieldSequence sequence;
    private Map<String, ButtonInit> buttons;
    private ExtraButton extraButton;
    private BarcodeScanner barcodeScanner;
    private String sound;

    public ScreenDescription() {
    }

    public ScreenDescription(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDecor() {
        return decor;
    }

    public void setDecor(String decor) {
        this.decor = decor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public FieldSequence getSequence() {
        return sequence;
    }

    public void setSequence(FieldSequence sequence) {
        this.sequence = sequence;
    }

    public Map<String, ButtonInit> getButtons() {
        return buttons;
    }

    /**
     * Keys are action names; values that are not a ButtonInit count as a button with the skin's
     * own caption. The map is kept by reference.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setButtons(Map buttons) {
        this.buttons = buttons;
    }

    public ExtraButton getExtraButton() {
        return extraButton;
    }

    public void setExtraButton(ExtraButton extraButton) {
        this.extraButton = extraButton;
    }

    public BarcodeScanner getBarcodeScanner() {
        return barcodeScanner;
    }

    public void setBarcodeScanner(BarcodeScanner barcodeScanner) {
        this.barcodeScanner = barcodeScanner;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    /**
     * A copy of this description with its own button map; fields and the rest are shared.
     */
    public ScreenDescription copy() {
        try {
            ScreenDescription sd = (ScreenDescription) super.clone();
            if (buttons != null) {
                sd.buttons = new HashMap<String, ButtonInit>(buttons);
            }
            return sd;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + type + ", decor=" + decor + ", title=" + title + '}';
    }
}
