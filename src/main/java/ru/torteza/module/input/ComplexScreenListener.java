/*
 * Checks the Next action on input screens before passing it to the subclass's _onAction. On Next
 * it first asks ProviderHelper.isUnwantedClient; if that is true, it shows an info dialog whose
 * closing runs cancelListener. Otherwise, if the point has a secret phone, an entered InputElement
 * value equal to it offers a dialog that opens the admin provider. Otherwise, or after that dialog
 * is declined, _checkInvalide asks for confirmation when data carries the "#invalid" marker. Every
 * other action goes straight to _onAction. setEnvironment must run before onAction, because it
 * also creates the logger, and all dialogs go through the shared ApplicationContext.
 */
package ru.torteza.module.input;

import i18n.B;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.screen.ScreenPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public abstract class ComplexScreenListener extends ScreenAdapter {

	private final ApplicationContext context;
	private Logger log;
	private Environment environment;
	/**
	 * Compared with the entered data on each Next; passed unchanged to
	 * ProviderHelper.isUnwantedClient, even when it was never set.
	 */
	private PersonalNumber[] personalNumbers;

	public ComplexScreenListener(ApplicationContext context) {
		this.context = context;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
		log = Logger.getLogger("pay");
	}

	public void setPersonalNumbers(PersonalNumber[] personalNumbers) {
		this.personalNumbers = personalNumbers;
	}

	@Override
	public final void onAction(final String action, final Map<String, Object> data, final Runnable cancelListener) {
		log.info("User action: " + action);
		log.info("Data: " + data);
		// Only Next runs the checks below; every other action skips them and the "#invalid" prompt
		// as well.
		if(ActionType.isNext(action)) {
			log.info("Check black list");
			// A menu item with no service gives -1 and null; getMenuItem itself must return
			// non-null here.
			Service service = environment.getMenuItem().getService();
			int sid = service == null ? -1 : service.getId();
			Short stid = service == null ? null : service.getServiceTypeId();
			if(ProviderHelper.isUnwantedClient(personalNumbers, data, sid, stid)) {
				log.info("It is unwanted client, show error");
				// If the "id1" element is present, its title fills the message; with none, an
				// empty string is formatted in.
				InputElement num = (InputElement) data.get("id1");
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
						MessageFormat.format(B.get("Provider.mobile.phone.black", environment.getLocale()), num != null ? num.getValueTitle() : ""),
						20, DC.cases(8, environment.getLocale()), UserCase.Ok);
				// Whatever case closes the dialog, only cancelListener runs; _onAction is not
				// called for this action.
				dialog.addListener(new DialogListener() {
					@Override
					public void dialogClosed(UserCase userCase) {
						ModuleHelper.invoke(cancelListener);
					}
				});
				context.showDialog(dialog);
			} else if (environment != null && environment.getPoint() != null && environment.getPoint().getSecretPhone() != null && data != null) {
				log.info("Check secret phone");
				String phone = environment.getPoint().getSecretPhone();
				// Scans every value rather than a fixed key; values that are not InputElements are
				// skipped, and the first match wins.
				for (Object obj : data.values()) {
					if (obj instanceof InputElement) {
						InputElement ie = (InputElement) obj;
						if (phone.equals(ie.getValue())) {
							log.info("User input secret number: " + phone + ", show dialog");
							DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
									B.get("ServiceMenu.open.question", environment.getLocale()), 20, DC.cases(7, environment.getLocale()), UserCase.Ok);
							dialog.addListener(new DialogListener() {
								@Override
								public void dialogClosed(UserCase userCase) {
									// Ok leaves this flow for the admin provider without calling
									// _onAction or cancelListener; any other case resumes the
									// normal path through _checkInvalide.
									if (userCase == UserCase.Ok) {
										log.info("Go to admin module");
										AppEnvironment.getInstance().open(ProviderType.AdminProvider);
									} else {
										log.info("Skip admin module");
										_checkInvalide(action, data, cancelListener);
									}
								}
							});
							context.showDialog(dialog);
							// Returning here skips the rest of the loop and the fallback call
							// below. For a matched phone, _checkInvalide then runs at most once,
							// from the dialog.
							return;
						}
					}
				}
				// Reached only when no entered value equals the secret phone.
				_checkInvalide(action, data, cancelListener);

			} else {
				log.info("Make standart action");
				_checkInvalide(action, data, cancelListener);
			}
		} else {
			_onAction(action, data, cancelListener);
		}
	}

	/**
	 * Last gate before _onAction. Data without the "#invalid" key passes straight through; with
	 * it, the user must answer Ok before the action goes ahead.
	 */
	private void _checkInvalide(final String action, final Map<String, Object> data, final Runnable cancelListener) {
		if(data.containsKey("#invalid")) {
			// Removing the marker first keeps it out of the NumberFault event text and out of the
			// map handed to _onAction. A later pass over the same map is then not asked again.
			data.remove("#invalid");
			log.info("Invalid input data. Ask about payment");
			DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Provider.universal.number.unknown", environment.getLocale()),
					20, DC.cases(6, environment.getLocale()), UserCase.Cancel);
			dialog.addListener(new DialogListener() {
				@Override
				public void dialogClosed(UserCase userCase) {
					if (userCase == UserCase.Ok) {
						log.info("User confirm wrong data");
						Service service = environment.getMenuItem().getService();
						// The event text is the service name, ": " and then data.values() in its
						// collection string form; with no service, only the values.
						context.getServerConnector().sendEvent(new Event(EventType.NumberFault, (service == null ? "" : service.getName() + ": ") + data.values()));
						_onAction(action, data, cancelListener);
					} else {
						log.info("Stayed here");
						// Declining neither sends the event nor calls _onAction.
						ModuleHelper.invoke(cancelListener);
					}
				}
			});
			context.showDialog(dialog);
		} else {
			_onAction(action, data, cancelListener);
		}
	}

	/**
	 * Subclass hook that performs the action. It is reached after the Next checks pass, or
	 * directly for any other action.
	 */
	public abstract void _onAction(String action, Map<String, Object> data, Runnable cancelListener);

	@Override
	public void onLocale(Locale locale) {
		// Before setEnvironment there is nowhere to keep the locale, so the change is dropped.
		if (environment != null) {
			environment.setLocale(locale);
		}
	}

	@Override
	public void showPopup(ScreenDescription sd, ScreenInit si, final ScreenListener listener) {
		// Chosen by the description's type and decor; a null result is handled the same as a
		// failed init.
		CommonScreen sc = ComponentFactory.getInstance().create(sd.getType(), sd.getDecor());
		if(sc == null) {
			// Both failure paths report "Exit" with an immutable empty map and a null cancel
			// listener, so the listener must cope with both.
			listener.onAction("Exit", Collections.<String, Object>emptyMap(), null);
		} else {
			try {
				sc.init(sd, si);
				context.showDialog(new ScreenPopupDialog(sc, 30, "Exit", true, listener));
			} catch (InitException ex) {
				listener.onAction("Exit", Collections.<String, Object>emptyMap(), null);
			}
		}
	}
}
