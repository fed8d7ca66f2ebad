/*
 * Connects to the connection chosen in the network panel's combo box when the action fires. The
 * connect call is wrapped in a Task given to the TaskExecutor. onResult receives the
 * OperationResult and passes a modal message to the LazyInitializator; on error that message has
 * the result text appended.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.NetworkPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.OperationResult;

public class ConnectListener implements ActionListener {

    private LazyInitializator initializator;
    private TaskExecutor executor;
    private NetworkPanel panel;
    private ConnectionManager connectionManager;

    public ConnectListener (LazyInitializator initializator, TaskExecutor executor, NetworkPanel panel, ConnectionManager networkManager) {
        this.initializator = initializator;
        this.executor = executor;
        this.panel = panel;
        this.connectionManager = networkManager;
    }

    public void actionPerformed(ActionEvent e) {
        ComboBoxItem cbi = (ComboBoxItem) panel.getConnectionsComboBox().getSelectedItem();
        // The selected item's object must be a String connection name; it also becomes the task's
        // name.
        executor.execute(new ConnectionTask((String)cbi.getObject()));
    }

    private class ConnectionTask extends Task {

        private String name;

        public ConnectionTask (String name) {
            super(name);
            this.name = name;
        }

        public Object execute() {
            // The OperationResult is returned unchanged, and onResult casts it back.
            return connectionManager.connect(name);
        }

        public void onResult(Object object) {
            OperationResult res = (OperationResult)object;
            if (res.isError()) {
                initializator.getDialog(B.get("listener.connection.fail")+res.getResult(), true);
            } else {
                initializator.getDialog(B.get("listener.connection.succsess"), true);
            }
        }
    }
}
