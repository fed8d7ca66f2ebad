/*
 * Starts an application update from the service menu and reports how it went. checkUpdate builds
 * the server URL from the point's update options and hands an UpdateRequest to the global update
 * handler. The handler then calls GuiUpdateControl for decisions and LocalStateListener for state
 * changes, and both move their UI work onto the Swing event thread. Errors raised before the
 * request is accepted show the same failure dialog as errors reported later by the listener.
 * Subclasses reuse request and showDialog with a different store and control.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.awt.EventQueue;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateControl;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateStore;
import ru.torteza.update.updater.UpdateSystem;

/**
 * Обновление по сети из сервисного меню: запрос на сервер обновлений точки, размер подтверждает
 * пользователь, ход - в полосе сервисного меню, итог - в диалоге.
 */
public class NetworkUpdater {

    /**
     * The "update" logger is shared with subclasses through this protected field.
     */
    protected final Logger log = Logger.getLogger("update");
    protected final InputModuleContext context;
    protected final AdminInputModule module;
    protected final Locale locale;
    /**
     * May be null; in that case every progress update is skipped.
     */
    private final JProgressBar bar;

    public NetworkUpdater(InputModuleContext context, AdminInputModule module, Locale locale, JProgressBar bar) {
        this.context = context;
        this.module = module;
        this.locale = locale;
        this.bar = bar;
    }

    public void checkUpdate() {
        try {
            Point point = ReferenceManager.getInstance().getPoint();
            UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
            // Any missing piece (point, options or URL) throws at once into the catch below, which
            // shows the failure dialog with this message.
            if (point == null || uo == null || uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                throw new Exception("update url is not set");
            }
            // "v5" is used when the update version property is null or empty.
            String version = SystemProp.getUpdateVersion() == null || SystemProp.getUpdateVersion().isEmpty()
                    ? "v5" : SystemProp.getUpdateVersion();
            // Example: base B, version v5 and OsDetector.current() equal to 1 give "B/v5/linux/".
            // Any other value gives "B/v5/windows/".
            String url = uo.getUpdateUrl() + "/" + version + (OsDetector.current() == 1 ? "/linux/" : "/windows/");
            request(new HttpUpdateStore(url, uo.getUpdateLogin(), uo.getUpdatePassword(), point.getId(),
                    AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")), new GuiUpdateControl());
        } catch (Exception ex) {
            log.error(ex, ex);
            showDialog(DialogType.Error, MessageFormat.format(B.get("ServiceMenu.update.failure", locale), ex.getMessage()));
        }
    }

    /**
     * Builds the request with the application home and its update subfolder as its two
     * directories. It throws if no handler is registered or the handler refuses the request, so
     * the caller sees a rejection as an exception. Acceptance does not mean the update succeeded;
     * the outcome arrives later through LocalStateListener.
     */
    protected void request(UpdateStore store, UpdateControl control) throws Exception {
        UpdateRequest ur = new UpdateRequest(store, control, new File(PathUtils.getAppHome()),
                new File(PathUtils.getAppHome(), "/update/"), new LocalStateListener());
        if (UpdateSystem.getUpdateHandler() == null || !UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
            throw new Exception("update request reject");
        }
    }

    /**
     * Posted to the event thread, so it can be called from any thread, including the listener
     * callbacks.
     */
    protected void showDialog(final DialogType type, final String text) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                context.showDialog(ComponentFactory.getInstance().createDialog(type, text, 15,
                        DC.cases(1, locale), UserCase.Ok));
            }
        });
    }

    /**
     * The maximum is reset on every call because the total changes: (1, 0) on start and cancel,
     * (1, 1) on success, and the handler's own values during progress.
     */
    private void setProgress(final int total, final int progress) {
        if (bar != null) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    bar.setMaximum(total);
                    bar.setValue(progress);
                }
            });
        }
    }

    /**
     * Размер обновления подтверждает пользователь (без ответа за минуту - отказ).
     */
    private class GuiUpdateControl implements UpdateControl {

        /**
         * Blocks the calling thread while the question is shown on the event thread; the latch is
         * released when the dialog closes. The size is shown as size / 1024 using integer
         * division, e.g. 2560000 shows as 2500. Cancel is the default case.
         */
        public boolean confirmUpdate(final int size) {
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicBoolean ok = new AtomicBoolean();
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                            MessageFormat.format(B.get("ServiceMenu.update.confirm", locale), size / 1024),
                            60, DC.cases(2, locale), UserCase.Cancel);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            ok.set(userCase == UserCase.Ok);
                            latch.countDown();
                        }
                    });
                    context.showDialog(dialog);
                }
            });
            try {
                // Waits at most 61 seconds. If the time runs out, ok is still false, so no answer
                // counts as a refusal; an interruption also refuses.
                latch.await(61, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                return false;
            }
            return ok.get();
        }

        public boolean confirmRetry(int errorCount, Exception ex) {
            // Retries while errorCount is below 3: a count of 2 retries, a count of 3 does not.
            return errorCount < 3;
        }

        public boolean confirmRestart() {
            // Restart is always accepted without asking the user.
            return true;
        }
    }

    /**
     * Maps update states to the progress bar and to dialogs; onConfirm only logs.
     */
    private class LocalStateListener implements StateListener {

        public void onStart() {
            setProgress(1, 0);
        }

        public void onSkip() {
            showDialog(DialogType.Info, B.get("ServiceMenu.update.skip", locale));
        }

        public void onCancel() {
            // Cancel resets the bar to empty and shows no dialog.
            setProgress(1, 0);
        }

        public void onConfirm(UpdateSize updateSize) {
            log.info("Update confirmed: " + updateSize);
        }

        public void onSuccess(UpdateMetric updateMetric) {
            setProgress(1, 1);
            showDialog(DialogType.Info, B.get("ServiceMenu.update.success", locale));
        }

        /**
         * Local and global errors both show the same failure dialog with the exception message.
         */
        public void onLocalError(Exception ex, UpdateMetric updateMetric) {
            showDialog(DialogType.Error, MessageFormat.format(B.get("ServiceMenu.update.failure", locale), ex.getMessage()));
        }

        public void onGlobalError(Exception ex) {
            showDialog(DialogType.Error, MessageFormat.format(B.get("ServiceMenu.update.failure", locale), ex.getMessage()));
        }

        public void onProgress(String fileName, int total, int progress) {
            setProgress(total, progress);
        }
    }
}
