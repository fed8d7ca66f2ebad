/*
 * Reports software faults in several ways. onError logs the exception, shows an error dialog with
 * a single Ok case, and once the dialog closes sends a SoftwareFault event and returns to the main
 * menu. onProblem logs and sends an event on every call. onProblemOnce sends a given message only
 * the first time it is seen. onRequestRestart combines a once-only report with a restart through
 * SafeReboot.
 */
package ru.torteza.app.diagnostic;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.SafeReboot;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.DaemonUtil;

public class SimpleProblemNotifier extends ProblemNotifier {

    @Override
    public void onError(Exception ex) {
        log.error("Error was detected", ex);
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Error, ex.getMessage(), 10, DC.cases(1), UserCase.Ok);
        dialog.addListener(new DialogListener(){

            @Override
            public void dialogClosed(UserCase userCase) {
                // The server event and the return to the main menu wait until dialogClosed fires,
                // not when the dialog is shown.
                context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                context.toMainMenu();
            }
        });
        context.showDialog(dialog);
    }

    @Override
    public void onProblem(String message) {
        log.info("Problem detected: " + message);
        context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, message));
    }

    @Override
    public void onProblemOnce(String message) {
        // A null message is ignored. Deduplication keys on the message's hashCode, so two messages
        // with equal hash codes count as one, and the second is not sent.
        if (message != null && !problems.contains(message.hashCode())) {
            log.info("Problem detected: " + message);
            context.getServerConnector().sendEvent(new Event(EventType.SoftwareFault, message));
            problems.add(message.hashCode());            
        }
    }

    private ApplicationContext context;
    private Logger log;
    /**
     * Hash codes of the messages already sent by onProblemOnce. Nothing removes entries, so the
     * set only grows for the notifier's lifetime.
     */
    private Set<Integer> problems;

    public SimpleProblemNotifier(ApplicationContext context) {
        this.context = context;
        problems = new HashSet<>();
        log = Logger.getLogger("pay");
    }

    public void onRequestRestart(String cause) {
        log.error("Software fault, needs restart. Cause: " + cause);
        // The cause is part of the message, so each distinct cause is reported once. The restart
        // still runs on every call, even when the report is suppressed.
        onProblemOnce("Reboot requested: " + cause);
        SafeReboot.getInstance().restart(DaemonUtil.EXIT_FLAG_CAUSE_SOFTWARE_FAULT);
    }
}
