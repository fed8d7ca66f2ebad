/*
 * Makes a dialog panel whose whole surface is a clickable banner, with no visible buttons. A mouse
 * press anywhere on the image panel clicks one shared button that carries UserCase.Ok, and that
 * click answers the dialog. The banner is either an Image drawn by the panel or an ImageIcon shown
 * in a label.
 */
package ru.torteza.gui.screen.popup.dialog.advanced;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.DataButton;
import ru.torteza.gui.screen.popup.dialog.DialogPanel;
import ru.torteza.gui.screen.popup.dialog.UserCase;

public class AdvDialogPanel implements DialogPanel {
    private ImagePanel panel;
    private ClickButton dataButton;

    public AdvDialogPanel() {
        panel = new ImagePanel();
        panel.addMouseListener(new LocalMouseListener());
        // Every createButton call returns this one instance, so all callers attach their listeners
        // to the same button.
        dataButton = new DataButton<UserCase>(UserCase.Ok);
    }

    public void showBanner(Image image) {
        panel.setVisible(false);
        // Removing the children first clears any label left by the ImageIcon variant.
        panel.removeAll();
        panel.setImage(image, false);
        panel.setVisible(true);
    }

    public void showBanner(ImageIcon image) {
        panel.setVisible(false);
        panel.removeAll();
        // The drawn image is cleared so it does not show behind the new label.
        panel.setImage(null, false);
        panel.add(new JLabel(image));
        panel.setVisible(true);
    }

    public void setMessage(String message) {
    }

    /**
     * The text is ignored, and no new button is made.
     */
    public ClickButton createButton(String text) {
        return dataButton;
    }

    public JPanel getPanel() {
        return panel;
    }

    private class LocalMouseListener implements MouseListener {
        public void mouseClicked(MouseEvent e) {
            Logger.getLogger("start").info("mouseClicked");
        }

        public void mousePressed(MouseEvent e) {
            Logger.getLogger("start").info("mousePressed");
            // The click fires on press, not on click, so a press alone is enough to answer the
            // dialog.
            dataButton.doClick();
        }

        public void mouseReleased(MouseEvent e) {
            Logger.getLogger("start").info("mouseReleased");
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }
}
