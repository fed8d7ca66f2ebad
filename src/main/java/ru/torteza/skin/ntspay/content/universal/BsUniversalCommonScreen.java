/*
 * Shows one row per supported field (text, number, checkbox), with a title on the left and an
 * input component on the right, and optionally an on-screen keypad below. fill() rebuilds these
 * rows from the screen sequence each time it runs, and createComponent chooses the component by
 * field class. A single LocalComponentListener tracks which component is selected and forwards
 * keypad presses to that component's model, while Enter calls next(). getData() merges the values
 * of all components into one ordered map, and isReady() requires every component to be valid.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.awt.Image;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.listener.SimpleKeyboardListener;
import ru.torteza.gui2.screen.input.CheckBoxInputComponent;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.gui2.screen.input.InputComponentListener;
import ru.torteza.gui2.screen.input.NumericInputComponent;
import ru.torteza.gui2.screen.input.TextInputComponentI2;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.Field;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Экран ввода полей описания (текст, число, флажок): строка "заголовок - значение" на поле и
 * экранная клавиатура для выбранного поля. "Далее" отдаёт значения, когда все поля верны.
 */
public class BsUniversalCommonScreen extends BsBaseCommonScreen {
    protected JPanel fieldsPanel;
    protected JPanel extraPanel;
    protected BsKeyPad keyPad;
    /**
     * Filled by fill() in field order; getData and isReady walk it in the same order.
     */
    protected List<InputComponent> components = new ArrayList<InputComponent>();
    /**
     * One instance serves as the listener for every component and as the keypad's listener, so
     * selection and key routing share its state.
     */
    private LocalComponentListener componentListener = new LocalComponentListener();

    /**
     * Keyboard used when the selected component supplies no Keyboard of its own; null means no
     * keypad was built.
     */
    private KeyboardType keyboardType;

    public BsUniversalCommonScreen() {
        this(BsImageStore.getInstance().getBackGround("bg"), KeyboardType.Any);
    }

    /**
     * keyboardType - клавиатура полей без своей; null - экран без клавиатуры.
     */
    protected BsUniversalCommonScreen(Image background, KeyboardType keyboardType) {
        super(background);
        this.keyboardType = keyboardType;
        // Rows are the fields, the extra panel, a 10-pixel gap, and then the keypad filling the
        // rest; with no keyboard type that last row is 0 high.
        content.setLayout(new TableLayout(new double[]{-1},
                new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED, 10, keyboardType == null ? 0 : -1}));
        fieldsPanel = new JPanel();
        fieldsPanel.setOpaque(false);
        content.add(fieldsPanel, "0,0");
        extraPanel = new JPanel();
        extraPanel.setOpaque(false);
        content.add(extraPanel, "0,1");
        // keyPad stays null without a keyboard type, and the listener checks for that before
        // initializing it.
        if (keyboardType != null) {
            keyPad = new BsKeyPad();
            keyPad.addKeyboardListener(componentListener);
            content.add(keyPad.getPanel(), "0,3");
        }
    }

    @Override
    protected void fill() throws InitException {
        // Both are cleared so a repeated fill starts from an empty panel and an empty list.
        components.clear();
        fieldsPanel.removeAll();
        // With no sequence the screen shows no rows; otherwise the fields are initialized with the
        // current screen data.
        List<?> fields = sd.getSequence() == null ? new ArrayList<Object>()
                : sd.getSequence().initFields(ScreenUtil.toModel(si.getData()));
        List<JLabel> titles = new ArrayList<JLabel>();
        for (Object o : fields) {
            JLabel title = BsButtonFactory.createTextLabel();
            InputComponent ic = createComponent((Field) o, title);
            // Unsupported field types return null and get neither a component nor a title, which
            // keeps components and titles index-aligned.
            if (ic != null) {
                components.add(ic);
                titles.add(title);
            }
        }
        double[] rows = new double[components.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = TableLayout.PREFERRED;
        }
        // Columns are the title at preferred width, a 20-pixel gap, and the component filling the
        // rest; for example, three fields give rows 0 to 2.
        fieldsPanel.setLayout(new TableLayout(new double[]{TableLayout.PREFERRED, 20, -1}, rows));
        for (int i = 0; i < components.size(); i++) {
            fieldsPanel.add(titles.get(i), "0," + i);
            fieldsPanel.add(components.get(i).getComponent(), "2," + i);
        }
        // The first field is focused so the keypad starts set up for it; with no fields nothing is
        // selected.
        if (!components.isEmpty()) {
            components.get(0).getFocus();
        }
    }

    protected InputComponent createComponent(Field f, JLabel title) {
        // The preset value is looked up by field id; missing data gives null.
        Object value = si.getData() == null ? null : si.getData().get(f.getId());
        if (f instanceof TextField) {
            title.setText(((TextField) f).getTitle());
            return new TextInputComponentI2(createValueLabel(), (TextField) f, value, componentListener, null, null);
        } else if (f instanceof NumericField) {
            title.setText(((NumericField) f).getTitle());
            final JLabel label = createValueLabel();
            // Overridden so that focusing selects the component with a digital keyboard, losing
            // focus does nothing, and a warning only recolors the value label red.
            return new NumericInputComponent(label, (NumericField) f, value, componentListener) {
                public void getFocus() {
                    componentListener.onSelect(this, getModel(), new Keyboard(KeyboardType.Digital));
                }

                public void onLostFocus() {
                }

                public void setWarning(boolean warning) {
                    label.setForeground(warning ? BsConstants.textColorRed : BsConstants.textColor);
                }
            };
        } else if (f instanceof CheckBoxField) {
            title.setText(((CheckBoxField) f).getTitle());
            JCheckBox cb = new JCheckBox();
            // Transparent, so the screen background shows around the checkbox.
            cb.setOpaque(false);
            return new CheckBoxInputComponent(cb, (CheckBoxField) f, value, componentListener);
        }
        // Fields of any other class get no component, and fill() leaves them out.
        return null;
    }

    private JLabel createValueLabel() {
        JLabel l = BsButtonFactory.createTextLabel();
        l.setFont(l.getFont().deriveFont(30f));
        l.setForeground(BsConstants.textColor);
        return l;
    }

    @Override
    protected Map<String, Object> getData() {
        // LinkedHashMap keeps the keys in the order the components put them.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (InputComponent ic : components) {
            ic.putData(data);
        }
        return data;
    }

    @Override
    protected boolean isReady() {
        // Uses &= rather than returning early, so isValid is called on every component even after
        // one fails; an empty screen counts as ready.
        boolean ready = true;
        for (InputComponent ic : components) {
            ready &= ic.isValid();
        }
        return ready;
    }

    /**
     * Выбранное поле получает клавиатуру: нажатия идут в его модель.
     */
    private class LocalComponentListener implements InputComponentListener, KeyboardListener {
        /**
         * The component selected last; it is told onLostFocus when a different one is selected.
         */
        private InputComponent current;
        /**
         * Key target for the current model; null when that model is not an InputFieldModel, in
         * which case key presses are dropped.
         */
        private KeyboardListener target;

        public void onChange() {
        }

        public void onSelect(InputComponent component, Object model, Object keyboard) {
            // Selecting the same component again does not make it lose focus.
            if (current != null && current != component) {
                current.onLostFocus();
            }
            current = component;
            target = model instanceof InputFieldModel ? new SimpleKeyboardListener((InputFieldModel) model) : null;
            if (keyPad != null) {
                // The component's own Keyboard takes priority; otherwise a keyboard of the
                // screen's type is used.
                keyPad.init(keyboard instanceof Keyboard ? (Keyboard) keyboard : new Keyboard(keyboardType));
            }
        }

        public void pressKey(char key) {
            if (target != null) {
                target.pressKey(key);
            }
        }

        public void pressBackspace() {
            if (target != null) {
                target.pressBackspace();
            }
        }

        /**
         * Enter on the keypad submits the screen through next(), whichever field is selected.
         */
        public void pressEnter() {
            next();
        }
    }
}
