/*
 * Builds a transparent panel whose 3x3 table layout centres one transparent banner slot between
 * stretching margins. Callers place the panel and fill the slot through getBanner.
 */
package ru.torteza.skin.ntspay.content.panel.add;

import info.clearthought.layout.TableLayout;

import javax.swing.JPanel;

import ru.torteza.gui.utils.Scaler;

/**
 * Верх экранов кофе и снеков: место под баннер.
 */
public class TopCoffeePanel {
    private JPanel panel;
    private JPanel banner;

    public TopCoffeePanel() {
        // The middle column and row have fixed sizes of 1000 by 200 passed through Scaler, and the
        // FILL rows and columns split the leftover space evenly around them.
        panel = new JPanel(new TableLayout(new double[]{TableLayout.FILL, Scaler.x(1000), TableLayout.FILL},
                new double[]{TableLayout.FILL, Scaler.y(200), TableLayout.FILL}));
        panel.setOpaque(false);
        banner = new JPanel();
        banner.setOpaque(false);
        panel.add(banner, "1,1");
    }

    public JPanel getPanel() {
        return panel;
    }

    public JPanel getBanner() {
        return banner;
    }
}
