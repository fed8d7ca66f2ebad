/*
 * Builds a drink menu over a coffee-machine background, with the whole content area given to a
 * ButtonMenuSelector that reports pressed items to a SelectorNextListener. fill() accepts only a
 * screen sequence with exactly one field that initializes as a Selector. It gives that field to
 * the listener and turns the field's items into ComboBoxItem entries for the selector. setListener
 * passes the screen listener on to the same SelectorNextListener, so choices made on the buttons
 * travel through it.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SelectorNextListener;
import ru.torteza.input.model.field.Field;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.content.universal.selector.ButtonMenuSelector;
import ru.torteza.skin.ntspay.content.universal.selector.Selector;

/**
 * Меню напитков ("selector-coffee"): одно поле-селектор, кнопки напитков на фоне автомата.
 */
public class BsSelectorCoffeeCommonScreen extends BsBaseCommonScreen {
    /**
     * Shared state: the selector reports choices to it, fill() sets its field, and setListener
     * gives it the screen listener.
     */
    private SelectorNextListener next;
    private Selector selector;

    public BsSelectorCoffeeCommonScreen() {
        super(BsImageStore.getInstance().getImage("bg_coffee.png"));
        // A single fill cell, so the selector panel takes the whole content area.
        content.setLayout(new TableLayout(new double[]{-1}, new double[]{-1}));
        next = new SelectorNextListener();
        // The navigation panel's Next button is handed over so the selector can hide it on each
        // init.
        selector = new ButtonMenuSelector(next, naviPanel.getBackButton(), naviPanel.getNextButton());
        content.add(selector.getPanel(), "0,0");
    }

    @Override
    protected void fill() throws InitException {
        // A null list or any count other than one rejects the screen; for example, two fields
        // throw.
        if (sd.getSequence().getFields() == null || sd.getSequence().getFields().size() != 1) {
            throw new InitException("Screen must have one field");
        }
        // initFields runs with the current screen data; only the type of its first result is
        // checked.
        Field field = sd.getSequence().initFields(ScreenUtil.toModel(si.getData())).get(0);
        if (field.getType() != FieldType.Selector) {
            throw new InitException("Field has wrong type");
        }
        // The field is taken from getFields() and initialized with the screen data directly before
        // its items are read.
        SelectorField sf = (SelectorField) sd.getSequence().getFields().get(0);
        sf.init(ScreenUtil.toModel(si.getData()));
        next.setSelectorField(sf);
        // One entry per item in the field's order: the value and title come from the item, the
        // title fills both text slots, and the item itself rides along as data.
        ComboBoxItem[] items = new ComboBoxItem[sf.getItems().size()];
        for (int i = 0; i < items.length; i++) {
            SelectorItem item = sf.getItems().get(i);
            items[i] = new ComboBoxItem(item.getValue(), item.getTitle(), item.getTitle(), item);
        }
        selector.init(sd, si, items);
    }

    @Override
    public void setListener(ScreenListener listener) {
        super.setListener(listener);
        next.setListener(listener);
    }
}
