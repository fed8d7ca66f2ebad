/*
 * Builds the transparent top strip: an info label and a larger bold support label, both centred
 * and stacked in one column. The labels start empty, and callers set their text through the
 * getters.
 */
package ru.torteza.skin.ntspay.content.panel.add;

import info.clearthought.layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.bundle.FontFactory;

/**
 * Верх экрана: реквизиты оператора и точки, телефон поддержки.
 */
public class TopPanel {
    private JPanel panel;
    private JLabel infoLabel;
    private JLabel supportLabel;

    public TopPanel() {
        // Rows are FILL, PREFERRED, PREFERRED, FILL: the two labels take their natural height and
        // the outer rows share the rest, which keeps the pair vertically centred.
        panel = new JPanel(new TableLayout(new double[]{TableLayout.FILL},
                new double[]{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}));
        panel.setOpaque(false);
        infoLabel = new JLabel("", SwingConstants.CENTER);
        // The font is fetched when the panel is built, so a TopPanel created before the skin fonts
        // are set keeps the sans-serif fallback.
        infoLabel.setFont(FontFactory.getInstance().getRegularFont(16f));
        infoLabel.setForeground(BsConstants.textColor);
        panel.add(infoLabel, "0,1");
        supportLabel = new JLabel("", SwingConstants.CENTER);
        // The support line uses the bold font at 20 against 16 for the info line, so it stands
        // out.
        supportLabel.setFont(FontFactory.getInstance().getBoldFont(20f));
        supportLabel.setForeground(BsConstants.textColor);
        panel.add(supportLabel, "0,2");
    }

    public JPanel getPanel() {
        return panel;
    }

    public JLabel getInfoLabel() {
        return infoLabel;
    }

    public JLabel getSupportLabel() {
        return supportLabel;
    }
}
