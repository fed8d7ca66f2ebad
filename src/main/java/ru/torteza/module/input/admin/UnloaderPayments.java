/*
 * Exports the queue's unsent payments to a CSV file through a handshake on the UnloadSync
 * singleton. unloadPayments clears the old result and installs an Unloader callback under the sync
 * lock. It then disables the button and starts a daemon thread that polls until the unloader is no
 * longer set or the timeout passes. That thread picks one result (a timeout message, a write
 * exception or the sync's stored result) and removes the unloader. On the event thread it then
 * re-enables the button and shows a dialog chosen by the result's type.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.awt.EventQueue;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.context.InputModuleContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.PathUtils;

/**
 * Выгрузка неотправленных платежей очереди в CSV ($APP_HOME/unload/payments-&lt;время&gt;.csv):
 * запрос передается агенту очереди (UnloadSync), он отдает платежи и удаляет выгруженные из
 * очереди; итог показывается в диалоге, кнопка выгрузки на это время выключена.
 */
public class UnloaderPayments {

    private final InputModuleContext context;
    private final AdminInputModule module;
    private final Locale locale;
    private final Logger log;
    private final JComponent button;
    private final int timeout;

    public UnloaderPayments(InputModuleContext context, AdminInputModule module, Locale locale, Logger log,
            JComponent button, int timeout) {
        this.context = context;
        this.module = module;
        this.locale = locale;
        this.log = log;
        this.button = button;
        this.timeout = timeout;
    }

    public void unloadPayments() {
        final UnloadSync sync = UnloadSync.getInstance();
        // The name includes the start time down to the second, so runs started in different
        // seconds write different files.
        final File file = new File(PathUtils.getAppHome() + "/unload/payments-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".csv");
        // Holds a write error from the callback, because onUnload can report failure only by
        // returning an empty array.
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // The result and the unloader are reset together under the sync lock, so any reader that
        // also locks sync sees both change as one step.
        synchronized (sync) {
            sync.setResult(null);
            sync.setUnloader(new UnloadSync.Unloader() {
                public Operation[] onUnload(Operation[] operations) {
                    try {
                        FileUtils.writeStringToFile(file, UnloaderPrintHelper.printHeader(locale)
                                + UnloaderPrintHelper.printOperations(operations, operations.length, locale), "utf-8");
                        log.info("Выгружено платежей: " + operations.length + " в " + file);
                        // Returning every operation reports them all as unloaded; the empty array
                        // on failure reports none.
                        return operations;
                    } catch (Exception ex) {
                        log.error(ex, ex);
                        failure.set(ex);
                        return new Operation[0];
                    }
                }
            });
        }
        // Disabled on the caller's thread and re-enabled only on the event thread, once the result
        // has been decided.
        button.setEnabled(false);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // timeout is in seconds: 30 gives a deadline 30000 ms ahead, checked every 500 ms.
                long end = System.currentTimeMillis() + timeout * 1000L;
                while (System.currentTimeMillis() < end && sync.getUnloader() != null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        // An interruption stops the wait early; the result is then decided from
                        // whatever state is set.
                        break;
                    }
                }
                final Object result;
                synchronized (sync) {
                    // Checked in this order: an unloader that is still set means no answer in time
                    // and gives a String message. Otherwise a recorded write error wins over the
                    // sync result, which may be an Integer count, null or another value.
                    result = sync.getUnloader() != null
                            ? MessageFormat.format(B.get("ServiceMenu.unload.timeout", locale), timeout)
                            : failure.get() != null ? failure.get() : sync.getResult();
                    // Cleared in the same locked step as the read, so a later run starts with no
                    // leftover unloader.
                    sync.setUnloader(null);
                }
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        button.setEnabled(true);
                        String text;
                        DialogType type = DialogType.Info;
                        // An Integer gives success with the count and the file. An Exception or a
                        // String (the timeout text) gives an error. Null or any other type gives
                        // the "nothing to unload" text.
                        if (result instanceof Integer) {
                            text = MessageFormat.format(B.get("ServiceMenu.unload.success", locale), result, file);
                        } else if (result instanceof Exception || result instanceof String) {
                            type = DialogType.Error;
                            text = MessageFormat.format(B.get("ServiceMenu.unload.failure", locale), result);
                        } else {
                            text = B.get("ServiceMenu.unload.empty", locale);
                        }
                        context.showDialog(ComponentFactory.getInstance().createDialog(type, text, 15,
                                DC.cases(1, locale), UserCase.Ok));
                    }
                });
            }
        }, "UnloaderPayments");
        // A daemon thread, so a pending wait does not keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }
}
