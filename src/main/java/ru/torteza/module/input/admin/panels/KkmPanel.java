/*
 * Builds the fiscal register tab: a three-column grid of six report and test buttons, with a row
 * below holding start and end date spinners and a detail checkbox. The spinners and checkbox exist
 * for the range report. getStartDate, getEndDate and isDetailed read their current values, so a
 * handler on reportByRangeButton can build its request from them. Button captions are set by init
 * for a locale, while the checkbox gets no text here.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.Date;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Вкладка ККМ: X/Z-отчеты, отчет за период (даты и подробность), тесты.
 */
public class KkmPanel {

    private JPanel panel = new JPanel();
    private LabeledClickButton xReport;
    private LabeledClickButton zReport;
    private LabeledClickButton zReportMem;
    private LabeledClickButton testSellButton;
    private LabeledClickButton testFiscalServer;
    private LabeledClickButton reportByRangeButton;
    /**
     * The default SpinnerDateModel starts at the current time and has no lower or upper bound, so
     * the order of the two dates is left to whoever reads them.
     */
    private JSpinner startDate = new JSpinner(new SpinnerDateModel());
    private JSpinner endDate = new JSpinner(new SpinnerDateModel());
    private JCheckBox detailed = new JCheckBox();

    public KkmPanel() {
        // Six buttons in three columns fill exactly two rows.
        JPanel buttons = new JPanel(new GridLayout(0, 3, 10, 10));
        xReport = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
        buttons.add(xReport);
        zReport = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
        buttons.add(zReport);
        zReportMem = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
        buttons.add(zReportMem);
        testSellButton = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
        buttons.add(testSellButton);
        testFiscalServer = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
        buttons.add(testFiscalServer);
        reportByRangeButton = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
        buttons.add(reportByRangeButton);
        // The editor shows only the day, but the model value keeps the time of day it was created
        // with. For example, a start date picked at 14:30 still carries 14:30.
        startDate.setEditor(new JSpinner.DateEditor(startDate, "dd.MM.yyyy"));
        endDate.setEditor(new JSpinner.DateEditor(endDate, "dd.MM.yyyy"));
        // One row of three equal cells: start date, end date, then the detail checkbox.
        JPanel range = new JPanel(new GridLayout(1, 3, 10, 10));
        range.add(startDate);
        range.add(endDate);
        range.add(detailed);
        panel.setLayout(new BorderLayout(10, 10));
        // The buttons take the centre, and the range row stays at its preferred height along the
        // bottom.
        panel.add(buttons, BorderLayout.CENTER);
        panel.add(range, BorderLayout.SOUTH);
    }

    /**
     * Подписи кнопок на языке locale.
     */
    public void init(Locale locale) {
        // Only the six button captions are localised. The spinners and the checkbox get no text.
        xReport.getTitleLabel().setText(B.get("AdminPanel.kkmPanel.xReport.text", locale));
        zReport.getTitleLabel().setText(B.get("AdminPanel.kkmPanel.zReport.text", locale));
        zReportMem.getTitleLabel().setText(B.get("AdminPanel.kkmPanel.zReportMem.text", locale));
        testSellButton.getTitleLabel().setText(B.get("AdminPanel.kkmPanel.testSellButton.text", locale));
        testFiscalServer.getTitleLabel().setText(B.get("AdminPanel.kkmPanel.testFiscalServer.text", locale));
        reportByRangeButton.getTitleLabel().setText(B.get("AdminPanel.kkmPanel.reportByRangeButton.text", locale));
    }

    public JPanel getPanel() {
        return panel;
    }

    public LabeledClickButton getxReport() {
        return xReport;
    }

    public LabeledClickButton getzReport() {
        return zReport;
    }

    public LabeledClickButton getzReportMem() {
        return zReportMem;
    }

    public LabeledClickButton getTestSellButton() {
        return testSellButton;
    }

    public LabeledClickButton getTestFiscalServer() {
        return testFiscalServer;
    }

    public LabeledClickButton getReportByRangeButton() {
        return reportByRangeButton;
    }

    public Date getStartDate() {
        // The cast holds because a SpinnerDateModel only stores Date values.
        return (Date) startDate.getValue();
    }

    public Date getEndDate() {
        return (Date) endDate.getValue();
    }

    public boolean isDetailed() {
        // True when the checkbox is ticked. It starts unticked.
        return detailed.isSelected();
    }

}
