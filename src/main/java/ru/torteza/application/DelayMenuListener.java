/*
 * Wraps another MenuListener and can hold a menu item action behind a warning dialog. If the
 * item's reference state is marked as delay, a dialog is built and shown on the Swing event
 * thread. The wrapped listener gets the action only if the user picks Ok; any other choice sends
 * the context back to the main menu. Items without that state go straight through, as do actions
 * whose state lookup fails. Language, redirect, provider and screen events are passed on
 * unchanged.
 */
package ru.torteza.application;

import i18n.B;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

public class DelayMenuListener implements MenuListener {

    private ApplicationContext context;
    private MenuListener listener;
    private MenuItem mi;
    private Logger log;
    private Map<String, Object> initData;

    public DelayMenuListener(ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в контексте");
        }
        if(listener == null){
            throw new IllegalArgumentException("Нуждаюсь в листенере");
        }
        this.context = context;
        this.listener = listener;
        log = Logger.getLogger("pay");
    }

    /**
     * Does nothing; the locale is not used.
     */
    public void init(Locale locale) {
    }

    /**
     * The item and data are kept in fields for toNextListener. A new call replaces them.
     */
    public void onUserAction(final MenuItem menuItem, final Map<String, Object> data) {
        mi = menuItem;
        initData = data;
        // This stays null if the reference lookup throws, so a failed lookup never blocks the
        // action; it goes straight to the wrapped listener.
        MenuItemState mis = null;
        try {
            mis = StateUtil.getState(menuItem, ReferenceManager.getInstance().getMenuItemStates());
        } catch (ReferenceException ex) {
            log.error("Ошибка при получении справочников", ex);
        }
        if (mis != null && mis.isDelay()) {
            log.info("Show message about payment delay");
            // The dialog is created and shown later on the event thread, so this method returns
            // before the user answers.
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Warning, B.get("Dialog.payment.delay"),
                            10, DC.cases(12), UserCase.Ok);
                    ds.addListener(new DialogListener() {

                        // The call can come long after onUserAction returned, once the user closes
                        // the dialog.
                        public void dialogClosed(UserCase uc) {
                            log.info("User make choise " + uc);
                            if (uc == UserCase.Ok) {
                                // This uses the captured parameters, not the fields. A later
                                // onUserAction that overwrites mi and initData does not change
                                // what this dialog forwards.
                                listener.onUserAction(menuItem, data);
                            } else {
                                context.toMainMenu();
                            }
                        }
                    });
                    context.showDialog(ds);
                }
            });
        } else {
            toNextListener();
        }
    }

    /**
     * Package-private. It forwards whatever the last onUserAction stored, so calling it before any
     * action passes nulls to the wrapped listener.
     */
    void toNextListener() {
        listener.onUserAction(mi, initData);
    }

    public void onLangSelection(String langCode) {
        listener.onLangSelection(langCode);
    }

    public void onRedirect(int menuItemId) {
        listener.onRedirect(menuItemId);
    }

    public void onProvider(ProviderType type) {
        listener.onProvider(type);
    }

    public void onUserAction(String screenId) {
        listener.onUserAction(screenId);
    }
}
