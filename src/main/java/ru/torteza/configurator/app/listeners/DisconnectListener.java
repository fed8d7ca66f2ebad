/*
 * Disconnects all connections through the ConnectionManager, using a Task run by the TaskExecutor,
 * when the action fires. onResult receives the OperationResult of disconnectAll and passes on a
 * modal success or failure message, with the result text appended on failure. No panel selection
 * is read.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.OperationResult;

public class DisconnectListener implements ActionListener {

    private LazyInitializator initializator;
    private TaskExecutor executor;
    private ConnectionManager connectionManager;

    public DisconnectListener (LazyInitializator initializator, TaskExecutor executor, ConnectionManager networkManager) {
        this.initializator = initializator;
        this.executor = executor;
        this.connectionManager = networkManager;
    }

    public void actionPerformed(ActionEvent e) {
        executor.execute(new ConnectionTask());
    }

    private class ConnectionTask extends Task {

        public ConnectionTask () {
            // The task is given an empty name because it acts on all connections at once.
            super("");
        }

        public Object execute() {
            return connectionManager.disconnectAll();
        }

        public void onResult(Object object) {
            OperationResult res = (OperationResult)object;
            if (res.isError()) {
                initializator.getDialog(B.get("listener.disconnection.fail")+res.getResult(), true);
            } else {
                initializator.getDialog(B.get("listener.disconnection.succsess"), true);
            }
        }
    }
}
