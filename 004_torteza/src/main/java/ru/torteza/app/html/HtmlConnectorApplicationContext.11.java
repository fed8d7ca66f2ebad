package ru.torteza.app.html;

import i18n.B;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.input.admin.AdminListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.fraud.FraudQueue;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.FileUpdateStore;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateControl;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateSystem;

/**
 * Application context for the HTML connector. Of its getters, only the server connector, printer
 * queue and watchdog return fields. The fraud queue, shell and task executor getters return null,
 * and the screen methods do nothing.
 */
public class HtmlConnectorApplicationContext implements ApplicationContext,
        NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {
//<editor-fold defaultstate="collapsed" desc="fields">

    private Logger log;
    private PrinterQueue printerQueue;
    private ClientInterface clientInterface;
    private WatchDog watchDog;
    private InterfaceNotifier notifier;
    private MoneyCollectionHandler cashCollectionHandler;
    private MoneyCollectionHandler coinCollectionHandler;
    private Set<ModuleTypeListener> moduleTypeListeners;
    // </editor-fold>

//<editor-fold defaultstate="collapsed" desc="get">
    public void toMainMenu() {
    }

    public ClientInterface getServerConnector() {
        return clientInterface;
    }

    public PrinterQueue getPrinterQueue() {
        return printerQueue;
    }

    public FraudQueue getFraudQueue() {
        return null;
    }

    public Shell getShell() {
        return null;
    }

    public WatchDog getWatchDog() {
        return watchDog;
    }

    public TaskExecutor getTaskExecutor() {
        return null;
    }
    // </editor-fold>

    public void showScreen(ContentScreen screen) {
    }

    public void showWait(WaitScreen waitScreen) {
    }

    public void showDialog(DialogInterface dialogScreen) {
    }

    public void setCollectionHandlers(MoneyCollectionHandler cashCollectionHandler, MoneyCollectionHandler coinCollectionHandler) {
        this.cashCollectionHandler = cashCollectionHandler;
        this.coinCollectionHandler = coinCollectionHandler;
    }

    public void addModuleTyteListener(ModuleTypeListener listener) {
        moduleTypeListeners.add(listener);
    }

    /**
     * Listeners run in the Set's iteration order. One that throws stops the rest from being
     * notified.
     */
    private void notifyModuleTypeListeners(int moduleType) {
        for (ModuleTypeListener mtl : moduleTypeListeners) {
            mtl.onChange(moduleType);
        }
    }

    /**
     * Handles service-menu requests. Replies go to the UI through notifier.onServiceMenu, tagged
     * with an action name. Failures are logged or sent through onError.
     */
    private class ServiceMenuConnector implements AdminListener {
        private NetworkConnectorUpdater ncu = new NetworkConnectorUpdater();

        public void onRequestMoneyCollections() {
            log.info("\u0417\u0430\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u044e \u0438\u043d\u043a\u0430\u0441\u0441\u0430\u0446\u0438\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
            try {
                JSONObject o;
                MoneyCollection[] mcs = clientInterface.getCollections();
                JSONArray mas = new JSONArray();
                // A null or empty result still sends a reply, with an empty "mmc" array.
                if (mcs != null && mcs.length != 0) {
                    for (MoneyCollection mc : mcs) {
                        o = new JSONObject();
                        o.put("id", mc.getId());
                        // A new formatter is made for each item because SimpleDateFormat is not
                        // thread-safe. The pattern is day.month.year with a 24-hour time.
                        o.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(mc.getDate()));
                        o.put("sum", mc.getKeeper().getSum().getSum());
                        mas.put(o);
                    }
                }
                log.info("\u041e\u0442\u043f\u0440\u0430\u043b\u044f\u044e \u043e\u0442\u0432\u0435\u0442");
                notifier.onServiceMenu("requestmoneycollections", new JSONObject().put("mmc", mas));
            } catch (Exception ex) {
                log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0431\u0430\u043b\u0430\u043d\u0441\u0430 \u0430\u0433\u0435\u043d\u0442\u0430", ex);
            }
        }

        public void onPrintMoneyCollections(int id) {
            log.info("\u0417\u0430\u043f\u0440\u043e\u0448\u0435\u043d\u0430 \u043f\u0435\u0447\u0430\u0442\u044c \u0438\u043d\u043a\u0430\u0441\u0430\u0446\u0438\u0438 id= " + id);
            try {
                // The list is fetched from the server again. Only the first entry with a matching
                // id is printed. An unknown id prints nothing and reports no error.
                MoneyCollection[] mcs = clientInterface.getCollections();
                if (mcs != null && mcs.length != 0) {
                    for (MoneyCollection mc : mcs) {
                        if (mc.getId() == id) {
                            onPrintMoneyCollections(mc);
                            break;
                        }
                    }
                }
                log.info("\u041e\u0442\u043f\u0440\u0430\u043b\u044f\u044e \u043e\u0442\u0432\u0435\u0442");
            } catch (Exception ex) {
                log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0435\u0447\u0430\u0442\u0438 \u0438\u043d\u043a\u0430\u0441\u0430\u0446\u0438\u0438", ex);
            }
        }

        public void onConnect() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void onRefreshNetworkInfo() {
        }

        public void onStartGSM() {
        }

        public void onStartCMSetup() {
        }

        public void onUnloadPayments() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void onUpdateCoffeeFullness() {
        }

        public void onMakeCoffeeDrink() {
        }

        public void onPrintCoffeeFullness() {
        }

        public void onDispenserMoneyCollection() {
        }

        public void onSwitchCoffeeMode() {
        }

        public void onFlowDownCoinMoneyCollection() {
        }

        public void onCoinMoneyCollectionNominal() {
        }

        public void onPrintMoneyCollections(MoneyCollection mc) {
            log.info("\u041f\u0435\u0447\u0430\u0442\u0430\u044e \u0434\u0443\u0431\u043b\u044c \u0438\u043d\u043a\u0430\u0441\u0441\u0430\u0446\u0438\u0438: " + mc);
            printerQueue.print(mc);
        }

        public void onReportByRange(Date dateBegin, Date dateEnd, boolean isDetail) {
        }

        public void onReportByRange(Date dateBegin, Date dateEnd, boolean isDetail, String pass) {
            try {
                // Only a KKM printer can make this report. Any other type throws into the catch,
                // which sends the failure to the UI through onError.
                if (getPrinterQueue().getPrinterType() != PrinterType.Kkm) {
                    log.error("\u041f\u0440\u0438\u043d\u0442\u0435\u0440 \u043d\u0435 KKM");
                    throw new Exception("\u041f\u0440\u0438\u043d\u0442\u0435\u0440 \u043d\u0435 KKM");
                }
                log.info("\u041e\u0442\u0447\u0435\u0442 \u043f\u043e \u043f\u0435\u0440\u0438\u043e\u0434\u0443: \u0441 " + dateBegin + " \u043f\u043e " + dateEnd);
                // The report's message and result are put into the localized
                // "ServiceMenu.report.result" text.
                ReportResult reportResult = getPrinterQueue().reportAndWait(new ReportByDate(dateBegin, dateEnd, isDetail, pass));
                notifier.onServiceMenu("reportbyrange", new JSONObject().put("report", MessageFormat.format(B.get("ServiceMenu.report.result"), reportResult.getMessage(), reportResult.getResult())));
            } catch (Exception ex) {
                log.error(ex);
                // The exception itself is put into the localized failure text.
                notifier.onError(30583, MessageFormat.format(B.get("ServiceMenu.report.failure"), ex));
            }
        }

        public void onCashManagerControl(boolean payIn) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void onCalibrate() {
            try {
                String cPath = null;
                // The search order is app home bin/calib, then user home bin/calib, then user home
                // xic. The first file that exists wins.
                if (new File(PathUtils.getAppHome() + "/bin/calib").exists()) {
                    cPath = PathUtils.getAppHome() + "/bin/calib";
                } else if (new File(SystemProp.getUserHome() + "/bin/calib").exists()) {
                    cPath = SystemProp.getUserHome() + "/bin/calib";
                } else if (new File(SystemProp.getUserHome() + "/xic").exists()) {
                    cPath = SystemProp.getUserHome() + "/xic";
                }
                if (cPath == null) {
                    throw new Exception(B.get("Provider.admin.nocalib"));
                }
                // exec starts the tool without waiting for it, and its exit status is not read.
                Runtime.getRuntime().exec(cPath);
            } catch (Exception ex) {
                log.error("\u041e\u0448\u0438\u0431\u043a\u0430" + "\u043a\u0430\u043b\u0438\u0431\u0440\u043e\u0432\u043a\u0438", ex);
                // When no tool is found, the localized "Provider.admin.nocalib" text is shown.
                notifier.onError(30583, ex.getMessage());
            }
        }

        public void onOpenControlPanel() {
            try {
                log.info("\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u044e \u043f\u0430\u043d\u0435\u043b\u044c \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f");
                // Runtime.exec(String) splits on whitespace, so this runs "control" with the
                // argument "panel".
                Runtime.getRuntime().exec("control panel");
            } catch (Exception ex) {
                log.error(ex);
            }
        }

        public void onFillCoinHopper() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void onTestFiscalClient() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // обновление
        public void confirm(boolean b) {
            log.info("\u041e\u0442\u0432\u0435\u0442 \u0441\u043e\u0433\u043b\u0430\u0441\u0438\u044f \u043d\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435: " + b);
            // true maps to 1 (accepted) and false to 2 (declined), the codes polled by
            // NetworkConnectorUpdater.
            if (b) {
                ncu.setConfirm(1);
            } else {
                ncu.setConfirm(2);
            }
        }
    }

    /**
     * Runnable that checks the reference data and queues a network update request. The operator
     * confirms through the UI via confirmUpdate, and progress is sent to the UI by the state
     * listener.
     */
    public class NetworkConnectorUpdater implements Runnable {
        // 0 - waiting for the answer, 1 - accepted, 2 - declined
        private int confirm;

        public int getConfirm() {
            return confirm;
        }

        public void setConfirm(int confirm) {
            this.confirm = confirm;
        }

        public void run() {
            try {
                Point point = ReferenceManager.getInstance().getPoint();
                UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
                // Missing reference data or an empty update URL throws. The throw lands in the
                // catch below, so nothing is queued and the UI gets onError.
                if (point == null || uo == null) {
                    throw new Exception("point not found");
                }
                if (uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                    throw new Exception("update url is empty ");
                }
                // The HTTP store gets the URL for this platform, the login, the password, the
                // point id and the socket timeout from defaults. Files go to the app home, with
                // "update" under the app home as the staging dir.
                UpdateRequest ur = new UpdateRequest(
                        new HttpUpdateStore(
                        updateUrl(uo.getUpdateUrl()),
                        uo.getUpdateLogin(),
                        uo.getUpdatePassword(),
                        point.getId(),
                        AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout")
                        ),
                        new LocalGuiUpdateControl(),
                        new File(PathUtils.getAppHome()),
                        new File(PathUtils.getAppHome(), "/update/"),
                        new LocalUpdateStateListener());
                // A false return means the update handler refused the request. Throwing sends it
                // down the same onError path as the checks above.
                if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
                    throw new Exception("update request reject");
                }
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
                log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0438 \u0441\u0435\u0442\u0435\u0432\u043e\u0433\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f", ex);
            }
        }

        private String updateUrl(String url) {
            // The default is "v5". Only a non-null, non-empty SystemProp value replaces it.
            String version = "v5";
            String v = SystemProp.getUpdateVersion();
            if (v != null && !v.isEmpty()) {
                version = v;
            }
            // A result of 1 picks the linux path and any other value picks windows. For example,
            // base "<url>" with no version override gives "<url>/v5/linux/". The result always
            // ends with a slash.
            if (OsDetector.current() == 1) {
                return url + "/" + version + "/linux/";
            } else {
                return url + "/" + version + "/windows/";
            }
        }

        private class LocalGuiUpdateControl implements UpdateControl {
            public boolean confirmUpdate(int size) {
                try {
                    log.info("Update size=" + size + ", needs to confirm");
                    // Reset to "waiting" before the prompt is sent, so an answer left over from an
                    // earlier prompt cannot count for this one.
                    confirm = 0;
                    int time = 0;
                    // The size sent to the UI is the same value passed in by the update system.
                    notifier.onUpdate("showconfirmupdate", new JSONObject().put("size", size));
                    // Poll every 100 ms for up to 10000 ms, so at most 100 checks. After the loop,
                    // only a value of 1 returns true. A timeout (still 0) and a decline (2) both
                    // return false.
                    while (confirm == 0 && time < 10000) {
                        time += 100;
                        Thread.currentThread().sleep(100);
                    }
                    if (confirm == 1) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception ex) {
                    log.error(ex);
                    return false;
                }
            }

            public boolean confirmRetry(int errorCount, Exception ex) {
                // A retry is allowed while errorCount is below 5. For example, errorCount 4 still
                // retries and errorCount 5 gives up.
                if (errorCount < 5) {
                    return true;
                } else {
                    return false;
                }
            }

            public boolean confirmRestart() {
                return true;
            }
        }

        private class LocalUpdateStateListener implements StateListener {
            public void onStart() {
                log.debug("\u041d\u0430\u0447\u0430\u043b\u043e \u043e\u0431\u043d\u043e\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439");
                // Events that carry no data are sent with a null payload.
                notifier.onUpdate("start", null);
            }

            public void onSkip() {
                log.debug("\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");
                notifier.onUpdate("skip", null);
            }

            public void onConfirm(UpdateSize updateSize) {
                try {
                    log.debug("\u0421\u043e\u0433\u043b\u0430\u0441\u0438\u0435 \u043d\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435: " + updateSize);
                    notifier.onUpdate("\u0441onfirm", new JSONObject().put("updatesize", updateSize));
                } catch (Exception ex) {
                    log.error(ex);
                }
            }

            public void onProgress(String fileName, int total, int progress) {
                try {
                    log.debug("\u041f\u0440\u043e\u0433\u0440\u0435\u0441\u0441 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f: fileName <" + fileName + "> total <" + total + "> progress <" + progress + ">");
                    notifier.onUpdate("progress", new JSONObject().put("filename", fileName).put("total", total).put("progress", progress));
                } catch (Exception ex) {
                    log.error(ex);
                }
            }

            public void onSuccess(UpdateMetric updateMetric) {
                log.debug("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
                notifier.onUpdate("success", null);
            }

            public void onCancel() {
                log.debug("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0438\u043d\u043e");
                notifier.onUpdate("cancel", null);
            }

            public void onLocalError(Exception ex, UpdateMetric updateMetric) {
                try {
                    log.error("\u041b\u043e\u043a\u0430\u043b\u044c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439", ex);
                    // The JSONObject bean constructor builds the metric from its getters. Any
                    // failure while building or sending is only logged, so it never reaches the
                    // update system.
                    notifier.onUpdate("localerror", new JSONObject().put("message", ex.getMessage()).put("updatemetric", new JSONObject(updateMetric)));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }

            public void onGlobalError(Exception ex) {
                try {
                    log.error("\u0413\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439", ex);
                    notifier.onUpdate("globalerror", new JSONObject().put("message", ex.getMessage()));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }
        }
    }

    public class LocalConnectorUpdater {
        public void checkUpdate(File file) throws Exception {
            // Update from a local file. It uses AutoUpdateControl, not the UI confirmation
            // control, so the polling wait is not involved. A rejected request is thrown to the
            // caller, not sent to the notifier.
            UpdateRequest ur = new UpdateRequest(
                    new FileUpdateStore(file),
                    new AutoUpdateControl(1),
                    new File(PathUtils.getAppHome()),
                    new File(PathUtils.getAppHome(), "/update/"),
                    new LocalUpdateStateListener());
            if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
                throw new Exception("update request reject");
            }
        }

         /**
          * Only skip, success and error events reach the UI. Start, confirm, progress and cancel
          * are dropped.
          */
         private class LocalUpdateStateListener implements StateListener {
            public void onStart() {
            }

            public void onSkip() {
                log.debug("\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");
                notifier.onUpdate("skip", null);
            }

            public void onConfirm(UpdateSize updateSize) {
            }

            public void onProgress(String fileName, int total, int progress) {
            }

            public void onSuccess(UpdateMetric updateMetric) {
                log.debug("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
                notifier.onUpdate("success", null);
            }

            public void onCancel() {
            }

            public void onLocalError(Exception ex, UpdateMetric updateMetric) {
                try {
                    log.error("\u041b\u043e\u043a\u0430\u043b\u044c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439", ex);
                    notifier.onUpdate("localerror", new JSONObject().put("message", ex.getMessage()).put("updatemetric", new JSONObject(updateMetric)));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }

            public void onGlobalError(Exception ex) {
                try {
                    log.error("\u0413\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439", ex);
                    notifier.onUpdate("globalerror", new JSONObject().put("message", ex.getMessage()));
                } catch (Exception ex1) {
                    log.error(ex1);
                }
            }
        }
    }
}
