/*
 * Runs a PIN code entry popup on a PinCodePanel. Digits typed on an on-screen digital keyboard go
 * into a text model. The model updates three things: the shown value through a mask of four groups
 * of four, the activate button's enabled state through a validator, and an error label. Activate
 * reports the entered value to the panel listener and close reports null. Each button disables
 * itself first, so a second press reports nothing.
 */
package ru.torteza.gui.screen.popup.cbc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui2.keyboard.listener.SimpleKeyboardListener;
import ru.torteza.gui2.screen.textfield.TextFieldModel;
import ru.torteza.gui2.screen.textfield.ValidateUpdaterListener;
import ru.torteza.gui2.screen.textfield.ViewUpdaterListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.VoidFilter;

public class BasePinCodeScreen implements CustomPanel {
    private PinCodePanel panel;
    private TextFieldModel model;

    private PanelListener listener;

    public BasePinCodeScreen(PinCodePanel panel) {
        if (panel == null) throw new IllegalArgumentException("Нуждаюсь в PinCodePanel");
        this.panel = panel;

        panel.getActivateButton().addActionListener(new LocalActivateListener());
        panel.getCloseButton().addActionListener(new LocalCloseListener());

        model = new TextFieldModel(16, null, null, false, new VoidFilter());
        model.addListener(new ValidateUpdaterListener(panel.getActivateButton(), new PinCodeValidator()));
        RegexFormatter formatter = new RegexFormatter();
        formatter.setDefaultMask("****-****-****-****");
        formatter.setByStep(true);
        model.addListener(new ViewUpdaterListener(panel.getViewLabel(), formatter));
        // A separate PinCodeValidator instance drives the error label, apart from the one that
        // gates the activate button.
        model.addListener(new ErrorShower(panel.getFailLabel(), new PinCodeValidator()));

        panel.getKeyboard().init(new Keyboard(KeyboardType.Digital));
        panel.getKeyboard().addKeyboardListener(new SimpleKeyboardListener(model));
    }

    public void init(Locale locale) {
        // Only the close button is re-enabled here; the activate button is not touched.
        model.setValue("");
        panel.getCloseButton().setEnabled(true);

        panel.init(locale);
    }


    public JPanel getPanel() {
        return panel.getPanel();
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    private class LocalActivateListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JButton btn = (JButton) e.getSource();
            btn.setEnabled(false);
            // With no listener set, the press only disables the button.
            if (listener!=null) listener.onUserAction(model.getValue());
        }
    }

    private class LocalCloseListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JButton btn = (JButton) e.getSource();
            btn.setEnabled(false);
            // null marks a close, as distinct from activation with an empty value.
            if (listener!=null) listener.onUserAction(null);
        }
    }
}
