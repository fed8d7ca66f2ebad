/*
 * Runs a serial-port hardware scan on a background executor while a dialog shows its progress. A
 * caller first sets the device classes to look for with init, then calls actionPerformed. That
 * call shows the dialog on the event thread and submits a LocalScanner. The scanner reports
 * progress to LocalObserver, which renders an HTML table of ports for the dialog; when the scan
 * returns, the found devices go to the initializator. The deviceClasses field is shared state that
 * the background thread reads when it runs.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.configurator.ScanHardwareDialog;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.resources.B;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scanner.Observer;
import ru.torteza.hardware.scanner.Scanner;
import ru.torteza.io.BasePort;
import ru.torteza.ppp.ConnectionManager;

public class ScanAllHardwareListener implements ActionListener {
	private JFrame owner;
	private ExecutorService executorService;
	private Scanner scanner;
	private Observer observer;
	private ScanHardwareDialog dialog;
	private LocalScanner localScanner;
	private Logger log = Logger.getLogger("scanner");
	/**
	 * Null means scan for every device class.
	 */
	private List<DeviceClass> deviceClasses;
	private LazyInitializator initializator;
	private ConnectionManager manager;
	/**
	 * Port names excluded from the scan; the dialog lists them in red.
	 */
	private Set<String> blacklist;

	public ScanAllHardwareListener(JFrame owner, ExecutorService executorService, LazyInitializator initializator,
			ConnectionManager manager, Set<String> blacklist) {
		// Turning additivity off stops this logger's messages from also reaching parent appenders.
		log.setAdditivity(false);
		this.owner = owner;
		this.executorService = executorService;
		this.initializator = initializator;
		this.manager = manager;
		observer = new LocalObserver();
		// One scanner is built here and reused for every scan, with LocalObserver as its progress
		// callback.
		scanner = new Scanner(observer, AppDefaults.getInstance());
		this.blacklist = blacklist;
	}

	public void init(DeviceClass... dcs) {
		// A null array, an empty one, or a single null element all mean scan everything, stored as
		// null. For example, init() and init((DeviceClass) null) both give null.
		if (dcs == null || dcs.length == 0 || (dcs.length == 1 && dcs[0] == null)) {
			deviceClasses = null;
		} else {
			deviceClasses = Arrays.asList(dcs);
		}
		// Clears the previous scan's table before the dialog is shown again.
		getDialog().getInfoLabel().setText("");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		log.info(B.get("listener.scan-hardware.start") + deviceClasses);
		// Deferring the display to a later event-thread turn lets this method go straight on to
		// submitting the scan. The close button stays disabled until the scan returns.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				getDialog().getInfoLabel().setText(B.get("ScanAllHardwareListener.disconnetion.wait"));
				getDialog().getModeLabel().setText(B.get("listener.test-connection.result.wait"));
				getDialog().getCloseButton().setEnabled(false);
				getDialog().setVisible(true);
			}
		});
		localScanner = new LocalScanner();
		executorService.submit(localScanner);
	}

	/**
	 * Built on first use; the cancel listener is attached only once, when the dialog is created.
	 */
	private ScanHardwareDialog getDialog() {
		if (dialog == null) {
			dialog = new ScanHardwareDialog(owner, true);
			dialog.getCancelButton().addActionListener(new LocalCancelListener());
			dialog.setLocationRelativeTo(null);
		}
		return dialog;
	}

	private class LocalScanner implements Runnable {
		@Override
		public void run() {
			// When all classes or modems are scanned, every connection of the manager is dropped
			// before any port is probed.
			if (deviceClasses == null || deviceClasses.contains(DeviceClass.Modem)) {
				manager.disconnectAll();
			}
			log.info(B.get("listener.scan-hardware.start-thread")
					+ (deviceClasses == null ? B.get("listener.scan-hardware.all") : deviceClasses));
			// This call is synchronous, so the worker thread waits here for the whole scan and
			// then gets a map from each port to the device type found on it.
			final Map<BasePort, DeviceType> devs = scanner.scanSerialPorts(deviceClasses, null, null, blacklist);
			// Re-enabling the close button and passing the result to the initializator both run on
			// the event thread after the scan has returned.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					getDialog().getCloseButton().setEnabled(true);
					getDialog().getModeLabel().setText(B.get("listener.scan-hardware.finish-thread"));
					initializator.processScanResult(deviceClasses, devs);
				}
			});
		}
	}

	/**
	 * The scanner's callbacks. The HTML is built in the calling thread, and only the finished
	 * string and the button and progress changes are handed to the event thread.
	 */
	private class LocalObserver implements Observer {
		@Override
		public void update(Map<BasePort, DeviceType> snapshot, Map<BasePort, DeviceType> result, Set<BasePort> finished,
				final boolean preferred) {
			StringBuilder sb = new StringBuilder("<html>");
			sb.append("<table border=0 cellspacing=0 cellpadding=0>");
			sb.append(B.get("listener.scan-hardware.table"));
			for (BasePort bp : snapshot.keySet()) {
				// A row turns green when the result map has a device for its port. Its columns
				// show the shortened port name, the device type in the snapshot, whether a device
				// was found, and whether the port is finished.
				sb.append("<tr").append(result.get(bp) != null ? " style=\"background-color:lime\"" : "").append(">");
				sb.append("<td>").append(elipses(bp.getName())).append("</td>");
				sb.append("<td>").append(NameExtractor.getDeviceName(snapshot.get(bp))).append("</td>");
				sb.append("<td>").append(result.get(bp) != null ? B.get("listener.scan-hardware.yes") : B.get("listener.scan-hardware.no"))
						.append("</td>");
				sb.append("<td>").append(finished.contains(bp) ? B.get("listener.scan-hardware.yes") : B.get("listener.scan-hardware.no")).append("</td>");

				sb.append("</tr>");
			}
			// Blacklisted ports get red rows that hold only the name, since they are never probed.
			if (blacklist != null) {
				for (String p : blacklist) {
					sb.append("<tr").append(" style=\"background-color:red ").append("\">");
					sb.append("<td>").append(p).append("</td>");
					sb.append("<td>").append("</td>");
					sb.append("<td>").append("</td>");
					sb.append("</tr>");
				}
			}
			sb.append("</table>");
			final String str = sb.toString();
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					getDialog().getInfoLabel().setText(str);
					// The preferred flag picks the label text, fast search or accurate search.
					getDialog().getModeLabel().setText(
							preferred ? B.get("listener.scan-hardware.fast-search") : B.get("listener.scan-hardware.accurate-search"));
				}
			});
		}

		@Override
		public void start() {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					// While a scan runs, only cancel is enabled and the progress bar is
					// indeterminate; finish reverses all three settings.
					getDialog().getCancelButton().setEnabled(true);
					getDialog().getCloseButton().setEnabled(false);
					getDialog().getProgressBar().setIndeterminate(true);
				}
			});
		}

		@Override
		public void finish() {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					getDialog().getCancelButton().setEnabled(false);
					getDialog().getCloseButton().setEnabled(true);
					getDialog().getProgressBar().setIndeterminate(false);
				}
			});
		}
	}

	private class LocalCancelListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			log.info(B.get("listener.scan-hardware.break"));
			// Only asks the scanner to stop. The dialog's buttons are reset by the observer's
			// finish callback.
			scanner.cancel();
		}
	}

	/**
	 * Names over 40 characters keep their first and last 10 characters around "..."; a
	 * 45-character name becomes 23 characters. Names of 40 characters or fewer pass unchanged.
	 */
	private String elipses(String name) {
		if (name.length() > 40) {
			return name.substring(0, 10) + "..." + name.substring(name.length() - 10);
		}
		return name;
	}
}
