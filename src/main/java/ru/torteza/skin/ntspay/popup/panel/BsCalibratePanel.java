/*
 * Shows a full-screen panel with a text in the center and four target buttons, one in each corner
 * cell of a three-by-three grid. Each press hides its target, and when the last visible target is
 * pressed the listener receives UserCase.Ok. setListener also shows all targets again, so each use
 * starts with four targets only when it is called first.
 */
package ru.torteza.skin.ntspay.popup.panel;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.FontFactory;
import ru.torteza.skin.ntspay.bundle.bb;

/**
 * Проверка калибровки экрана: четыре мишени по углам; когда нажаты все, панель отвечает Ok.
 * Не нажаты до таймаута - диалог сам закроется с Timeout.
 */
public class BsCalibratePanel implements CustomPanel {
    private JPanel panel;
    /**
     * Indices 0 to 3 map to the corners: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private ClickButton[] targets = new ClickButton[4];
    private PanelListener listener;

    public BsCalibratePanel() {
        // Corner columns and rows are 100 units scaled through Scaler; the middle cell fills the
        // rest.
        panel = new JPanel(new TableLayout(new double[]{Scaler.x(100), TableLayout.FILL, Scaler.x(100)},
                new double[]{Scaler.y(100), TableLayout.FILL, Scaler.y(100)}));
        panel.setBackground(BsConstants.backColor);
        // во весь экран: мишени - в его углах
        panel.setPreferredSize(ScreenUtil.getScreenSize().getSize());
        // Wrapped in HTML so the localized text can wrap and stay centered across lines.
        JLabel text = new JLabel("<html><p align='center'>" + bb.getString("calibrate.text") + "</p></html>", SwingConstants.CENTER);
        text.setFont(FontFactory.getInstance().getBoldFont(30f));
        text.setForeground(BsConstants.dialogTextColor);
        panel.add(text, "1,1");
        TargetListener tl = new TargetListener();
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new ClickButton();
            targets[i].setIcon(BsImageStore.getInstance().getIcon("/elements/target.png"));
            targets[i].setBorderPainted(false);
            targets[i].setContentAreaFilled(false);
            targets[i].addActionListener(tl);
            // Column i%2*2 and row i/2*2 are each 0 or 2; i=3 gives "2,2", the bottom-right cell.
            panel.add(targets[i], (i % 2 * 2) + "," + (i / 2 * 2) + ",c,c");
        }
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
        for (ClickButton cb : targets) {
            cb.setVisible(true);
        }
    }

    private class TargetListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ((ClickButton) e.getSource()).setVisible(false);
            // Any target still visible means the check is not finished.
            for (ClickButton cb : targets) {
                if (cb.isVisible()) {
                    return;
                }
            }
            // Without a listener, the panel simply stays as it is after the last target.
            if (listener != null) {
                listener.onUserAction(UserCase.Ok);
            }
        }
    }
}
