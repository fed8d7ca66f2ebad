/*
 * Wraps another menu listener and intercepts service selections, so that a terminal with a paper
 * warning refuses services that need paper and asks the user before continuing with services that
 * do not. The selection is stored in fields before the check, and every synchronous path forwards
 * it through toNextListener. The dialog paths finish later on the AWT event thread, where they
 * either forward the captured arguments or send the terminal to the main menu through the context.
 * Language, redirect, provider and string-action callbacks go straight to the wrapped listener.
 */
package ru.torteza.application;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;

/**
 * Checks the printer's paper state before passing a service selection to the wrapped listener. All
 * other callbacks are forwarded unchanged.
 */
public class PrinterMenuListener implements MenuListener {

    /**
     * Shows the dialogs and performs the return to the main menu; the constructor guarantees it is
     * non-null.
     */
    private ApplicationContext context;
    /**
     * Receives every forwarded callback; it is never null after construction, so forwarding needs
     * no null checks.
     */
    private MenuListener listener;
    private Logger log;
    /**
     * This field and initData hold the latest selection and are read only by toNextListener.
     */
    private MenuItem mi;
    private Map<String, Object> initData;

    /**
     * Both arguments are checked before any assignment, so a rejected call leaves no half-built
     * object in use. Diagnostics go to the logger named "pay".
     */
    public PrinterMenuListener(final ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в context");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Нуждаюсь в listener");
        }
        this.context = context;
        this.listener = listener;
        this.log = Logger.getLogger("pay");
    }

    public void init(Locale locale) {
    }

    @Override
    public void onUserAction(final MenuItem menuItem, final Map<String, Object> data) {
        // These are kept so that toNextListener forwards this selection. A newer selection
        // replaces them.
        mi = menuItem;
        initData = data;

        log.debug("----------------------------------------------------------");
        log.debug("Select service: " + menuItem.getService());


        // The state is read once per selection, and all later decisions use this snapshot. Only
        // the lowest mask bit is tested: masks 1 or 3 enter the paper checks, while 0 or 2 forward
        // at once.
        final TerminalState terminalStatus = StateFacade.getState();
        log.debug("Terminal state: " + terminalStatus);


        // бит 1 маски предупреждений - проблема с бумагой
        if ((terminalStatus.getWarningMask() & 1) > 0) {
            log.info("Требуется ли бумага по данному сервису: " + menuItem.getService().getPaperRequire());
            // If paperRequire is 1, the service is refused and any way of closing the dialog
            // returns to the main menu. If it is 0, the user is asked. Any other value passes
            // through.
            if (menuItem.getService().getPaperRequire() == 1) {
                // The dialog is built and shown on the AWT event thread, not on the caller's
                // thread.
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        // The error text is the resource pattern with the service name filled in
                        // as argument 0.
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                MessageFormat.format(
                                B.get("Dialog.payment.printer.error"),
                                menuItem.getService().getName()),
                                10,
                                DC.cases(1),
                                UserCase.Ok);
                        // The closing case is ignored, so even Ok returns to the main menu here.
                        dialog.addListener(new DialogListener() {

                            @Override
                            public void dialogClosed(UserCase userCase) {
                                context.toMainMenu();
                            }
                        });
                        context.showDialog(dialog);
                    }
                });
            } else if (menuItem.getService().getPaperRequire() == 0) {
                log.info("Спрашиваю о возможности пополнения без выдачи чека");

                // По умолчанию настройка включена
                
                boolean showWarning = true;
                // Any exception here, including null options, leaves the warning on.
                try {
                    // The prompt stays on only when paperWarning equals 1; a value of 0, or any
                    // other number, disables it.
                    showWarning = ReferenceManager.getInstance().getPointOptions().getPaperWarning() == 1;
                } catch (Exception ex) {
                }
                if (!showWarning) {
                    log.info("Запрос у пользователя отключен");
                    // Forwarding here runs synchronously on the caller's thread, the same as the
                    // paths with no paper warning.
                    toNextListener();
                } else {
                    EventQueue.invokeLater(new Runnable() {

                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                    DialogType.Warning,
                                    B.get("Dialog.payment.printer.warning"),
                                    10,
                                    DC.cases(12),
                                    UserCase.Ok);
                            dialog.addListener(new DialogListener() {

                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("Пользователь выбрал " + userCase);
                                    // Only Ok continues with the payment. Every other user case
                                    // returns to the main menu.
                                    if (userCase == UserCase.Ok) {
                                        // The captured arguments of this call are used rather than
                                        // the mi and initData fields, so a newer selection made
                                        // while the dialog was open does not change what is
                                        // forwarded.
                                        listener.onUserAction(menuItem, data);
                                    } else {
                                        context.toMainMenu();
                                    }
                                }
                            });
                            context.showDialog(dialog);
                        }
                    });
                }
            } else {
                // Reached for paperRequire values other than 0 and 1, such as 2 or -1.
                toNextListener();
            }
        } else {
            toNextListener();
        }
    }

    /**
     * Forwards whatever onUserAction last stored; called before any selection, it passes null for
     * both the item and the data.
     */
    void toNextListener() {
        listener.onUserAction(mi, initData);
    }

    /**
     * This callback and the three below pass through with no state check and no stored data.
     */
    @Override
    public void onLangSelection(String lang) {
        listener.onLangSelection(lang);
    }

    @Override
    public void onRedirect(int serviceId) {
        listener.onRedirect(serviceId);
    }

    @Override
    public void onProvider(ProviderType type) {
        listener.onProvider(type);
    }

    @Override
    public void onUserAction(String action) {
        listener.onUserAction(action);
    }
}
