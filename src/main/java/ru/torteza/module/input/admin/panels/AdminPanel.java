/*
 * Holds the service menu shell: a tabbed pane above a progress bar, plus one eagerly created
 * instance of each tab panel. It does not add any panel to the tabbed pane itself. It only creates
 * the panels and exposes them, together with the pane and the progress bar, through getters, so
 * other code decides which tabs appear. The same instances are shared by everyone who calls the
 * getters.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;

/**
 * Панель сервисного меню: вкладки (их набор задает модуль по правам пользователя) и полоса
 * хода обновления.
 */
public class AdminPanel {

    private final JPanel panel = new JPanel(new BorderLayout());
    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final JProgressBar progressBar = new JProgressBar();
    /**
     * Each tab panel is built once, together with this object, and every getter call returns that
     * same instance.
     */
    private final MainPanel mainPanel = new MainPanel();
    private final StatesPanel statesPanel = new StatesPanel();
    private final LogPanel logPanel = new LogPanel();
    private final CashPanel cashPanel = new CashPanel();
    private final KkmPanel kkmPanel = new KkmPanel();
    private final CoffeMachinePanel coffeePanel = new CoffeMachinePanel();
    private final CollectionPanel collectionPanel = new CollectionPanel();
    private final PaymentsPanel paymentsPanel = new PaymentsPanel();
    private final DepotPanel depotPanel = new DepotPanel();

    public AdminPanel() {
        // The tabs fill the centre, and the progress bar stays along the bottom edge whichever tab
        // is shown.
        panel.add(tabbedPane, BorderLayout.CENTER);
        panel.add(progressBar, BorderLayout.SOUTH);
    }

    public JPanel getPanel() {
        return panel;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public MainPanel getMainPanel() {
        return mainPanel;
    }

    public StatesPanel getStatesPanel() {
        return statesPanel;
    }

    public LogPanel getLogPanel() {
        return logPanel;
    }

    public CashPanel getCashPanel() {
        return cashPanel;
    }

    public KkmPanel getKkmPanel() {
        return kkmPanel;
    }

    public CoffeMachinePanel getCoffeePanel() {
        return coffeePanel;
    }

    public CollectionPanel getCollectionPanel() {
        return collectionPanel;
    }

    public PaymentsPanel getPaymentsPanel() {
        return paymentsPanel;
    }

    public DepotPanel getDepotPanel() {
        return depotPanel;
    }
}
