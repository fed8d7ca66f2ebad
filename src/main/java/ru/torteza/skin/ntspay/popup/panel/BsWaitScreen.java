/*
 * Shows a wait message as centered HTML on a popup image. The text can be changed later through
 * setText. The fields and the image constructor are protected so subclasses can change the
 * backdrop or the label.
 */
package ru.torteza.skin.ntspay.popup.panel;

import info.clearthought.layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.FontFactory;

/**
 * Окно ожидания: сообщение на подложке всплывающего окна.
 */
public class BsWaitScreen implements WaitScreen {
    protected JPanel panel;
    protected JLabel textLabel;

    public BsWaitScreen(String msg) {
        this(msg, "/elements/popup.png");
    }

    protected BsWaitScreen(String msg, String image) {
        panel = new ImagePanel(BsImageStore.getInstance().getImage(image), true);
        panel.setOpaque(false);
        // The text fills a single center cell with a scaled 40 margin on each side.
        panel.setLayout(new TableLayout(new double[]{Scaler.x(40), TableLayout.FILL, Scaler.x(40)},
                new double[]{Scaler.y(40), TableLayout.FILL, Scaler.y(40)}));
        textLabel = new JLabel("", SwingConstants.CENTER);
        textLabel.setFont(FontFactory.getInstance().getBoldFont(28f));
        textLabel.setForeground(BsConstants.dialogTextColor);
        panel.add(textLabel, "1,1");
        // Runs only after the label has been created and added. A null message leaves the label
        // empty.
        setText(msg);
    }

    public void setText(String text) {
        // Same wrapping as the dialog panels, so long messages wrap and stay centered.
        textLabel.setText(text == null ? "" : "<html><p align='center'>" + text + "</p></html>");
    }

    public JPanel getPanel() {
        return panel;
    }
}
