/*
 * Shows a red lock message over a 3x3 grid of transparent click areas. Pressing an area reports
 * that area's number, from 1 to 9, to the listener as a LockScreenClick. The listener can be set
 * or replaced at any time, since it is read at press time.
 */
package ru.torteza.skin.ntspay.popup.panel;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.gui.screen.popup.lock.LockScreen;
import ru.torteza.gui.screen.popup.lock.LockScreenClick;
import ru.torteza.gui.screen.popup.lock.LockScreenListener;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.bundle.FontFactory;

/**
 * Текст блокировки поверх сетки 3x3 невидимых областей с номерами 1..9; нажатие области уходит
 * слушателю.
 */
public class BsLockScreen implements LockScreen {
    private JPanel panel;
    private JLabel textLabel;
    private LockScreenListener listener;

    public BsLockScreen() {
        // Three equal columns and three equal rows split the preferred size into nine cells.
        panel = new JPanel(new TableLayout(new double[]{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL},
                new double[]{TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}));
        panel.setOpaque(false);
        // A fixed scaled size, so the cells have a known size even when the text is empty.
        panel.setPreferredSize(new Dimension(Scaler.x(1130), Scaler.y(650)));
        textLabel = new JLabel("", SwingConstants.CENTER);
        textLabel.setFont(FontFactory.getInstance().getBoldFont(32f));
        textLabel.setForeground(BsConstants.textColorRed);
        // The label spans all cells, from "0,0" to "2,2", so the text is centered over the whole
        // grid.
        panel.add(textLabel, "0,0,2,2");
        for (int i = 0; i < 9; i++) {
            JPanel area = new JPanel();
            area.setOpaque(false);
            // The ids are 1-based and a fresh final copy is made for each anonymous listener.
            final int id = i + 1;
            area.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (listener != null) {
                        listener.onAreaClick(new LockScreenClick(id));
                    }
                }
            });
            // The column is i % 3 and the row is i / 3. For example, i = 5 goes to "2,1", the
            // right cell of the middle row, with id 6.
            panel.add(area, (i % 3) + "," + (i / 3));
        }
    }

    public void setText(String text) {
        // null clears the text. Otherwise the text is wrapped in centered HTML so it can wrap.
        textLabel.setText(text == null ? "" : "<html><p align='center'>" + text + "</p></html>");
    }

    public void setListener(LockScreenListener listener) {
        this.listener = listener;
    }

    public JPanel getPanel() {
        return panel;
    }
}
