/*
 * Collects the collector's password on a BsPinCodePanel view. Digits from the digital keypad are
 * added to a buffer of at most 20 characters, and the view shows the buffer only as asterisks.
 * Both Enter paths read the same buffer, and every key press and button action registers user
 * activity through UserAction. setFailAttemp shows or clears the failure line.
 */
package ru.torteza.skin.ntspay.popup.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CollectorPasswordPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.skin.ntspay.bundle.bb;

/**
 * Ввод пароля инкассатора в облике панели кода карты сдачи: заголовок, пароль звёздочками,
 * строка о неверной попытке, цифровая клавиатура и кнопки Ввод/Отмена. Ввод отдаёт слушателю
 * набранный пароль (String), Отмена - UserCase.Cancel.
 */
public class BsCollectorPasswordPanel implements CollectorPasswordPanel {
    /**
     * Key presses beyond 20 characters are ignored, though they still refresh the mask.
     */
    private static final int MAX_LENGTH = 20;

    private final BsPinCodePanel view = new BsPinCodePanel();
    /**
     * Lives as long as the panel; keypad keys edit it, and both Enter paths read it.
     */
    private final StringBuilder password = new StringBuilder();
    private PanelListener listener;

    public BsCollectorPasswordPanel() {
        view.getTitleLabel().setText(bb.getString("collector.password.title"));
        // A single space rather than an empty string keeps the labels at a line's height while
        // they show nothing.
        view.getViewLabel().setText(" ");
        view.getFailLabel().setText(" ");
        view.getKeyboard().init(new Keyboard(KeyboardType.Digital));
        view.getKeyboard().addKeyboardListener(new LocalKeyboardListener());
        view.getActivateButton().getJLabel().setText(bb.getString("collector.password.button.enter"));
        view.getActivateButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fire(password.toString());
            }
        });
        view.getCloseButton().getJLabel().setText(bb.getString("collector.password.button.cancel"));
        view.getCloseButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fire(UserCase.Cancel);
            }
        });
    }

    public void setFailAttemp(boolean fail) {
        // A blank space clears the message while keeping the line's height.
        view.getFailLabel().setText(fail ? bb.getString("collector.password.fail") : " ");
    }

    public JPanel getPanel() {
        return view.getPanel();
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    private void fire(Object data) {
        // Registers user activity before the listener is notified.
        UserAction.getInstance().update();
        if (listener != null) {
            listener.onUserAction(data);
        }
    }

    private class LocalKeyboardListener implements KeyboardListener {
        public void pressKey(char key) {
            if (password.length() < MAX_LENGTH) {
                password.append(key);
            }
            show();
        }

        public void pressBackspace() {
            // Backspace on an empty buffer only redraws the mask.
            if (password.length() > 0) {
                password.setLength(password.length() - 1);
            }
            show();
        }

        public void pressEnter() {
            fire(password.toString());
        }

        private void show() {
            UserAction.getInstance().update();
            // Starts with a space so the label keeps its height for an empty password; three
            // digits show " ***".
            StringBuilder mask = new StringBuilder(" ");
            for (int i = 0; i < password.length(); i++) {
                mask.append('*');
            }
            view.getViewLabel().setText(mask.toString());
        }
    }
}
