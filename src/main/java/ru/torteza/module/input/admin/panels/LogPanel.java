/*
 * A panel with one tab per log stream, where each tab is a scrolling, read-only text area. The
 * getters expose the areas so other code can write log text into them. Unlike the other tabs, this
 * class is itself the JPanel rather than wrapping one.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Вкладка логов: по вкладке на лог сети, купюроприемника, печати, модема и обновления (в этом
 * порядке).
 */
public class LogPanel extends JPanel {

    private final JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Fields are initialised in declaration order before the constructor body runs, so all five
     * areas exist by the time the tabs are added.
     */
    private final JTextArea networkLogTextArea = createArea();
    private final JTextArea cashinLogTextArea = createArea();
    private final JTextArea printLogTextArea = createArea();
    private final JTextArea modemLogTextArea = createArea();
    private final JTextArea updateLogTextArea = createArea();

    public LogPanel() {
        super(new BorderLayout());
        // Tab titles are fixed strings and are not localised. Their order gives the tab indexes 0
        // to 4, from net to update.
        tabbedPane.addTab("net", new JScrollPane(networkLogTextArea));
        tabbedPane.addTab("cashin", new JScrollPane(cashinLogTextArea));
        tabbedPane.addTab("print", new JScrollPane(printLogTextArea));
        tabbedPane.addTab("modem", new JScrollPane(modemLogTextArea));
        tabbedPane.addTab("update", new JScrollPane(updateLogTextArea));
        add(tabbedPane, BorderLayout.CENTER);
    }

    private static JTextArea createArea() {
        // Not editable, so the user can select and copy the text but cannot change it.
        JTextArea a = new JTextArea();
        a.setEditable(false);
        return a;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public JTextArea getNetworkLogTextArea() {
        return networkLogTextArea;
    }

    public JTextArea getCashinLogTextArea() {
        return cashinLogTextArea;
    }

    public JTextArea getPrintLogTextArea() {
        return printLogTextArea;
    }

    public JTextArea getModemLogTextArea() {
        return modemLogTextArea;
    }

    public JTextArea getUpdateLogTextArea() {
        return updateLogTextArea;
    }
}
