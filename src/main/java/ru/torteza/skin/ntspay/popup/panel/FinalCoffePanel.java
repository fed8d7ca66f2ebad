/*
 * Shows the end-of-sale coffee dialog with a single Ok button that reports UserCase.Ok to the
 * listener. The message and button text are read from the bundle in the constructor, using
 * whatever locale bb holds at that moment.
 */
package ru.torteza.skin.ntspay.popup.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.skin.ntspay.bundle.bb;

/**
 * Конец продажи кофе: напиток готов, кнопка Ok.
 */
public class FinalCoffePanel implements CustomPanel {
    /**
     * Created at field initialization, before the constructor body sets its message.
     */
    private BsDialogCoffeePanel dialogPanel = new BsDialogCoffeePanel();
    private PanelListener listener;

    public FinalCoffePanel() {
        dialogPanel.setMessage(bb.getString("coffee.final.text"));
        ClickButton ok = dialogPanel.createButton(bb.getString("button.ok"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Checked at click time, so setListener can be called after construction.
                if (listener != null) {
                    listener.onUserAction(UserCase.Ok);
                }
            }
        });
    }

    public JPanel getPanel() {
        // Returns the coffee dialog's panel itself, with no wrapper.
        return dialogPanel.getPanel();
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }
}
