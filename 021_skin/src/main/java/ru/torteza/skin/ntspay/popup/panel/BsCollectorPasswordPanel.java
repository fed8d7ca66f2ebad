package ru.torteza.skin.ntspay.popup.panel;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CollectorPasswordPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.FontFactory;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.universal.BsKeyPad;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Ввод пароля инкассатора: заголовок, пароль звёздочками, строка о неверной попытке, цифровая
 * клавиатура и кнопки Ввод/Отмена. Ввод отдаёт слушателю набранный пароль (String), Отмена -
 * UserCase.Cancel.
 */
public class BsCollectorPasswordPanel implements CollectorPasswordPanel {
    private static final int MAX_LENGTH = 20;

    private JPanel panel;
    private JLabel viewLabel;
    private JLabel failLabel;
    private LabeledClickButton enterButton;
    private LabeledClickButton cancelButton;
    private StringBuilder password = new StringBuilder();
    private PanelListener listener;

    public BsCollectorPasswordPanel() {
        panel = new ImagePanel(BsImageStore.getInstance().getImage("/elements/popup_pin.png"), true);
        panel.setOpaque(false);
        panel.setLayout(new TableLayout(new double[]{Scaler.x(30), TableLayout.FILL, TableLayout.FILL, Scaler.x(30)},
                new double[]{Scaler.y(20), TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                        TableLayout.FILL, TableLayout.PREFERRED, Scaler.y(20)}));
        JLabel titleLabel = new JLabel(bb.getString("collector.password.title"), SwingConstants.CENTER);
        titleLabel.setFont(FontFactory.getInstance().getBoldFont(26f));
        titleLabel.setForeground(BsConstants.dialogTextColor);
        panel.add(titleLabel, "1,1,2,1");
        viewLabel = new JLabel(" ", SwingConstants.CENTER);
        viewLabel.setFont(FontFactory.getInstance().getBoldFont(34f));
        viewLabel.setForeground(BsConstants.dialogTextColor);
        panel.add(viewLabel, "1,2,2,2");
        failLabel = new JLabel(" ", SwingConstants.CENTER);
        failLabel.setFont(FontFactory.getInstance().getRegularFont(20f));
        failLabel.setForeground(BsConstants.textColorRed);
        panel.add(failLabel, "1,3,2,3");
        BsKeyPad keyboard = new BsKeyPad();
        keyboard.init(new Keyboard(KeyboardType.Digital));
        keyboard.addKeyboardListener(new LocalKeyboardListener());
        panel.add(keyboard.getPanel(), "1,4,2,4");
        enterButton = BsButtonFactory.createDialogButton(bb.getString("collector.password.button.enter"));
        panel.add(enterButton, "1,5");
        cancelButton = BsButtonFactory.createDialogButton(bb.getString("collector.password.button.cancel"));
        panel.add(cancelButton, "2,5");
        enterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fire(password.toString());
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fire(UserCase.Cancel);
            }
        });
    }

    public void setFailAttemp(boolean fail) {
        failLabel.setText(fail ? bb.getString("collector.password.fail") : " ");
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    private void fire(Object data) {
        UserAction.getInstance().update();
        if (listener != null) {
            listener.onUserAction(data);
        }
    }

    private class LocalKeyboardListener implements KeyboardListener {
        public void pressKey(char key) {
            UserAction.getInstance().update();
            if (password.length() < MAX_LENGTH) {
                password.append(key);
            }
            show();
        }

        public void pressBackspace() {
            UserAction.getInstance().update();
            if (password.length() > 0) {
                password.setLength(password.length() - 1);
            }
            show();
        }

        public void pressEnter() {
            fire(password.toString());
        }

        private void show() {
            StringBuilder mask = new StringBuilder(" ");
            for (int i = 0; i < password.length(); i++) {
                mask.append('*');
            }
            viewLabel.setText(mask.toString());
        }
    }
}
