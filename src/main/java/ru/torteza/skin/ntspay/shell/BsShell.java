/*
 * Stacks a popup layer over a content area with OverlayLayout. showContent swaps the single
 * content screen and runs its hide and show callbacks. showPopup puts at most one popup on the
 * dimmed layer, centered, or hides the layer when given null.
 */
package ru.torteza.skin.ntspay.shell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.skin.ntspay.BsConstants;

/**
 * Оболочка окна: экран содержимого и над ним одно всплывающее окно по центру на затемнении,
 * которое перекрывает нажатия на экран под ним.
 */
public class BsShell implements Shell {
    /**
     * Writes to the "gui" log category.
     */
    private Logger log = Logger.getLogger("gui");

    private JPanel main;
    private JPanel content;
    private JPanel popupLayer;
    private ContentScreen current;

    public BsShell() {
        main = new JPanel() {
            @Override
            public boolean isOptimizedDrawingEnabled() {
                return false;
            }
        };
        main.setLayout(new OverlayLayout(main));
        main.setBackground(BsConstants.backColor);

        popupLayer = new JPanel(new GridBagLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Black at alpha 128 out of 255 dims the screen by about half. super is not called
                // and the layer is non-opaque, so only this translucent fill is drawn.
                g.setColor(new Color(0, 0, 0, 128));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        popupLayer.setOpaque(false);
        // An empty listener still makes the layer a mouse-event target, so presses on the dimmed
        // area are consumed and never reach the content below.
        popupLayer.addMouseListener(new MouseAdapter() {
        });
        // Hidden until showPopup receives a non-null popup.
        popupLayer.setVisible(false);

        content = new JPanel(new BorderLayout());
        content.setBackground(BsConstants.backColor);

        // OverlayLayout рисует первый добавленный сверху
        main.add(popupLayer);
        main.add(content);
    }

    public JPanel getPanel() {
        return main;
    }

    /**
     * The order is: swap the panel, lay it out, call afterHide on the old screen, then afterShow
     * on the new one. Re-showing the same screen skips afterHide but still calls afterShow. A null
     * screen empties the area.
     */
    public void showContent(ContentScreen screen) {
        log.info("Показ экрана " + screen);
        ContentScreen old = current;
        current = screen;
        content.removeAll();
        if (screen != null) {
            content.add(screen.getPanel(), BorderLayout.CENTER);
        }
        content.revalidate();
        content.repaint();
        if (old != null && old != screen) {
            old.afterHide();
        }
        if (screen != null) {
            screen.afterShow();
        }
    }

    public void showPopup(PopupScreen popup) {
        // Only one popup is kept; adding a new one removes the previous one.
        popupLayer.removeAll();
        if (popup != null) {
            popupLayer.add(popup.getPanel());
        }
        // A null popup hides the layer, which also stops it from blocking clicks.
        popupLayer.setVisible(popup != null);
        main.revalidate();
        main.repaint();
    }
}
