/*
 * When the module type changes to 1 and the card store has an open session, card events are routed
 * to a GUI listener built once in the constructor, and the session is then closed.
 */
package ru.torteza.module.entry;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;

public class CardBackManager implements ModuleTypeListener {
	
	private UniversalGuiListener guiListener;

	public CardBackManager(ApplicationContext context) {
		Environment env = new Environment();
		env.setLocale(Locale.getDefault());
		// The listener uses an environment with the default locale and the "pay" logger. Its
		// _onClosed is empty, so closing the session through it starts no follow-up here.
		guiListener = new UniversalGuiListener(context, env, Logger.getLogger("pay")) {
			@Override
			public void _onClosed() {
				
			}
		};
	}

	@Override
	public void onChange(int moduleType) {
		if (moduleType == 1) {
			if (CardModuleStore.getInstance().getCurrentSession() != null) {
				// The listener is set before the close so that any events the close emits are
				// delivered to guiListener.
				CardModuleStore.getInstance().getEventsProxy().setListener(guiListener);
				CardModuleStore.getInstance().closeSessionSafe(false);
			}
		}
	}
}
