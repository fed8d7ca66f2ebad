/*
 * Starts a modem-only hardware scan. Before it does, a task is queued on the task executor that
 * drops every connection of the connection manager.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.ppp.ConnectionManager;

public class ScanModemListener implements ActionListener {
	private ScanAllHardwareListener scanAllHardwareListener;
	private TaskExecutor executor;
	private ConnectionManager connectionManager;

	public ScanModemListener(ScanAllHardwareListener scanAllHardwareListener, TaskExecutor executor,
			ConnectionManager connectionManager) {
		this.scanAllHardwareListener = scanAllHardwareListener;
		this.executor = executor;
		this.connectionManager = connectionManager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The disconnect task is only queued; the scan starts at once without waiting for it.
		// Because Modem is among the classes, the scan thread also disconnects everything before
		// probing.
		executor.execute(new ConnectionTask());
		scanAllHardwareListener.init(DeviceClass.Modem);
		scanAllHardwareListener.actionPerformed(e);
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
		}
	}

}
