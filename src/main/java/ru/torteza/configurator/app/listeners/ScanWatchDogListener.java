/*
 * Starts a watchdog-only scan only after every connection has been dropped. The disconnect runs as
 * a task on the task executor, and the task's result callback then sets up and starts the shared
 * scan listener.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.ppp.ConnectionManager;

public class ScanWatchDogListener implements ActionListener {
	private ScanAllHardwareListener listener;
	private TaskExecutor executor;
	private ConnectionManager connectionManager;

	public ScanWatchDogListener(ScanAllHardwareListener listener, TaskExecutor executor,
			ConnectionManager connectionManager) {
		this.listener = listener;
		this.executor = executor;
		this.connectionManager = connectionManager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Nothing is scanned here; the scan starts from the task's onResult once the disconnect
		// has finished.
		executor.execute(new ConnectionTask());
	}

	private class ConnectionTask extends Task {
		public ConnectionTask() {
			super("");
		}

		@Override
		public Object execute() {
			return connectionManager.disconnectAll();
		}

		@Override
		public void onResult(Object object) {
			listener.init(DeviceClass.WatchDog);
			// Passing null is fine, since the scan listener's actionPerformed never reads its
			// event. The disconnect result itself is not checked.
			listener.actionPerformed(null);
		}
	}

}
