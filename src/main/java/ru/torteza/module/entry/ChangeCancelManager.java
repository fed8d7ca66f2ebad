/*
 * A background loop returns leftover change from a stalled session. Every two seconds until
 * interrupted, it checks three things: the current module type is 0 or 1, the user has been idle
 * for TIMEOUT, and the session keeper holds a non-empty sum. If all hold, it either asks the user
 * through a question dialog or goes straight to sendFaultPayment. sendFaultPayment sends a fault
 * payment, clears the keeper, and shows an info dialog that returns to the main menu when closed.
 * TIMEOUT and SHOW_TIMEOUT_DIALOG are static and are read through getTimeout by the menu module.
 */
package ru.torteza.module.entry;

import i18n.B;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.Module;
import ru.torteza.module.PackUtility;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.ThreadUtil;

/**
 * Поток для  сброса неиспользоваемой сдачи
 *
 */
public class ChangeCancelManager implements Runnable {

    private static final Logger log = LoggerId.PAY;
    private final ClientInterface ci;
    private final BaseApplicationContext context;
    /**
     * Starts at 30 and is overwritten by every constructor call from AppDefaults, so the last
     * instance built sets the value seen by all readers.
     */
    private static int TIMEOUT = 30;
    private static boolean SHOW_TIMEOUT_DIALOG = false;


    public ChangeCancelManager(ClientInterface ci, BaseApplicationContext context) {
        this.ci = ci;
        this.context = context;
        // Stops events of the shared LoggerId.PAY logger from reaching parent appenders, for every
        // user of that logger.
        log.setAdditivity(false);
        TIMEOUT = AppDefaults.getInstance().getIntegerValue("Manager.change.cancel.timeout", 30);
        SHOW_TIMEOUT_DIALOG = AppDefaults.getInstance().getBooleanProperty("Manager.change.cancel.timeout.show-dialog", false);
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Module module = context.getModuleStore().getModule();
            if (module != null) {
                // Only module types 0 and 1 are watched; any other module type, or no module,
                // skips the pass.
                if ((module.getType() == 1 || module.getType() == 0) && UserAction.getInstance().isElapsed(TIMEOUT)) {
                    Keeper kp = Session.getInstance().getCurrentKeeper();
                    if (kp != null && !kp.getSum().isEmpty()) {
                        // The idle timer is reset before acting, so the idle condition must build
                        // up again before a later pass can fire for the same keeper while the
                        // dialog is open.
                        UserAction.getInstance().update();
                        log.info("Вышел таймаут зачисления сдачи " + kp);
                        if (SHOW_TIMEOUT_DIALOG) {
                            log.info("Спрашиваем пользователя нужно ли ему еще время");
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                    B.get("Dialog.change.cancel.timeout.dialog", Locale.getDefault()), 20,
                                    DC.cases(24, Locale.getDefault()),
                                    UserCase.Cancel);

                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("Пользователь выбрал " + userCase);
                                    // Only Cancel sends the change away. Any other answer leaves
                                    // the keeper untouched, so after another idle period the check
                                    // repeats.
                                    if (userCase == UserCase.Cancel) {
                                        log.info("Отправляем остаток на сервис сбережения средств");
                                        sendFaultPayment();
                                    }
                                }
                            });
                            context.showDialog(dialog);
                        } else {
                            log.info("Отправляем остаток на сервис сбережения средств");
                            sendFaultPayment();
                        }
                    }
                }
            }
            // The pause runs on every pass, whether or not anything was done, so the check runs
            // about every 2000 ms.
            ThreadUtil.sleep(2000L);
        }
    }

    /**
     * Returns 30 until a constructor has run, and after that the configured value.
     */
    public static int getTimeout() {
        return TIMEOUT;
    }

    /**
     * Clearing the change date and the keeper after sending makes the run loop's kp != null check
     * fail, so the same change is not sent twice.
     */
    private void sendFaultPayment() {
        PackUtility.printPack("Последние данные", Session.getInstance().getPack());
        PaymentHelper.sendFaultPayment(ci, true);
        Session.getInstance().setChangeDate(null);
        Session.getInstance().setCurrentKeeper(null);
        // If the dealer lookup throws ReferenceException, the empty string stays and is inserted
        // as argument {0} of the message.
        String support = "";
        try {
            support = ReferenceManager.getInstance().getDealer().getSupport();
        } catch (ReferenceException e) {
            //do nothing
        }

        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                MessageFormat.format(B.get("Dialog.change.cancel.timeout", Locale.getDefault()), support),
                20,
                DC.cases(8, Locale.getDefault()),
                UserCase.Ok);

        // Whichever case closes the info dialog, the user is returned to the main menu.
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                context.toMainMenu();
            }
        });
        context.showDialog(dialog);

    }
}
