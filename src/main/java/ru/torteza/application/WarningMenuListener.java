/*
 * Wraps another MenuListener and, for a menu item whose service carries a non-blank warning, shows
 * a warning dialog before passing the action on. Items without a warning go straight to the
 * wrapped listener. With a warning, the dialog is built later on the AWT event thread, and the
 * user's answer decides between forwarding the action and sending the context back to the main
 * menu. Every other listener method is delegated unchanged.
 */
package ru.torteza.application;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

public class WarningMenuListener implements MenuListener {

    private ApplicationContext context;

    private MenuListener listener;

    private MenuItem mi;

    private Logger log;

    private Locale locale;

    private Map<String, Object> initData;

    /**
     * Both arguments are required; null for either throws IllegalArgumentException before any
     * field is set.
     */
    public WarningMenuListener(ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в контексте");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Нуждаюсь в листенере");
        }

        this.context = context;
        this.listener = listener;

        // The locale starts as null until init supplies one.
        init(null);

        log = Logger.getLogger("pay");
    }

    /**
     * The locale is read only when the queued dialog task runs, so a call made before then still
     * affects the pending dialog.
     */
    public void init(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void onUserAction(final MenuItem menuItem, final Map<String, Object> data) {
        // Kept in fields so toNextListener can forward them.
        this.mi = menuItem;
        this.initData = data;
        // A missing item, service or warning, or a warning made only of whitespace, skips the
        // dialog and forwards at once.
        if ((this.mi == null) ||
                (this.mi.getService() == null) ||
                (this.mi.getService().getWarning() == null) ||
                (this.mi.getService().getWarning().trim().isEmpty())) {
            toNextListener();
        } else {
            log.info("Показываю предупреждение: " + this.mi.getService().getWarning());
            // Queued on the event dispatch thread, so this method returns before the user answers;
            // the task uses the final parameters, not the fields, which a later call may
            // overwrite.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The last argument is UserCase.Ok only when
                    // SystemProp.getServiceWarningDefaultCase() equals "ok" ignoring case, e.g.
                    // "OK" gives Ok while null or "yes" give Cancel.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Warning, menuItem.getService().getWarning().trim(), 10,
                            DC.cases(12, locale), "ok".equalsIgnoreCase(SystemProp.getServiceWarningDefaultCase()) ? UserCase.Ok : UserCase.Cancel);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            log.info("Пользователь выбрал " + userCase);
                            // Any answer other than Ok drops the action and returns the context to
                            // the main menu.
                            if (userCase == UserCase.Ok) {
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
    }

    /**
     * Forwards the item and data stored by the latest onUserAction call.
     */
    void toNextListener() {
        listener.onUserAction(mi, initData);
    }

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
