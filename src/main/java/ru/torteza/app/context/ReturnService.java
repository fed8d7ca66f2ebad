/*
 * Cancels the current module with an ExitIntent once its inactivity timeout has passed. Polling
 * runs on the scheduler thread, while the cancel is queued on the AWT event thread and checks the
 * timeout again.
 */
package ru.torteza.app.context;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.intent.ExitIntent;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleMessage;
import ru.torteza.module.ModuleStore;

public class ReturnService implements Runnable {
	private final Logger log = LoggerId.GUI;
	private final ApplicationContext context;
	private final ModuleStore store;
	
	public ReturnService(ApplicationContext context, ModuleStore store) {
		this.context = context;
		this.store = store;
	}

	@Override
	public void run() {
		Module module = store.getModule();
		if (module != null) {
			// A timeout of 0 or less turns inactivity returns off for that module.
			int timeout = module.getInactivityTimeout();
			if (timeout > 0 && UserAction.getInstance().isElapsed(timeout)) {
				EventQueue.invokeLater(new LocalReturnRunner(module, timeout));
			}
		}
	}
	
	private class LocalReturnRunner implements Runnable {
		private final Module module;
		private final int timeout;

		public LocalReturnRunner(Module module, int timeout) {
			this.module = module;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			Keeper kp = Session.getInstance().getCurrentKeeper();
			// Rechecked because a user action may have come in after the poll queued this task.
			if (UserAction.getInstance().isElapsed(timeout)) {
				log.info("Inactivity timeout was detected: " + 
						ModuleMessage.getModuleType(module.getType()));
				// update is skipped only for a type 1 module whose keeper exists and holds a
				// non-empty sum.
				if (module.getType() != 1
						|| kp == null 
						|| kp.getSum().isEmpty()) {
					UserAction.getInstance().update();
				}
				module.cancel(new ExitIntent(context));
			}
		}
	}
}
