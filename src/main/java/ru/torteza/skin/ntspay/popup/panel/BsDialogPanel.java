/*
 * Lays out a skin dialog: a centered HTML message above a row of buttons, on a popup image.
 * Callers set the message and create buttons, then attach listeners to the buttons returned. The
 * image path is a constructor argument so subclasses can use another backdrop.
 */
package ru.torteza.skin.ntspay.popup.panel;

import info.clearthought.layout.TableLayout;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.DialogPanel;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.FontFactory;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Диалог: сообщение и ряд кнопок вариантов.
 */
public class BsDialogPanel implements DialogPanel {
    private JPanel panel;
    private JLabel messageLabel;
    private JPanel buttons;

    public BsDialogPanel() {
        this("/elements/popup.png");
    }

    protected BsDialogPanel(String image) {
        panel = new ImagePanel(BsImageStore.getInstance().getImage(image), true);
        panel.setOpaque(false);
        // Columns are a scaled 40 margin, the content and a 40 margin. Rows are a 30 margin, the
        // message filling the free height, the button row at its preferred height and a 30 margin.
        panel.setLayout(new TableLayout(new double[]{Scaler.x(40), TableLayout.FILL, Scaler.x(40)},
                new double[]{Scaler.y(30), TableLayout.FILL, TableLayout.PREFERRED, Scaler.y(30)}));
        messageLabel = new JLabel("", SwingConstants.CENTER);
        messageLabel.setFont(FontFactory.getInstance().getBoldFont(26f));
        messageLabel.setForeground(BsConstants.dialogTextColor);
        panel.add(messageLabel, "1,1");
        // Buttons are centered with a scaled 20 horizontal gap and no vertical gap.
        buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), 0));
        buttons.setOpaque(false);
        panel.add(buttons, "1,2");
    }

    public void setMessage(String message) {
        // The text is wrapped in centered HTML so long messages wrap inside the label. null clears
        // the label.
        messageLabel.setText(message == null ? "" : "<html><p align='center'>" + message + "</p></html>");
    }

    public ClickButton createButton(String text) {
        // The button is appended to the row and returned unwired, so the caller must add its own
        // action listener.
        ClickButton cb = BsButtonFactory.createDialogButton(text);
        buttons.add(cb);
        return cb;
    }

    public JPanel getPanel() {
        return panel;
    }
}
