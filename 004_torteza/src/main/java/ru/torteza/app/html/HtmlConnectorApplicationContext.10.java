package ru.torteza.app.html;

import i18n.B;
import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.utils.UssdChecker4Connector;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.application.collection.MoneyCollectionInitiator;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.module.input.admin.AdminListener;
import ru.torteza.module.input.admin.CashBoxModel;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Receives network, remote, printer and validator status callbacks and keeps the latest values for
 * the service menu. A field still null means no report has arrived yet.
 */
public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    private ClientInterface clientInterface;
    private PrinterQueue printerQueue;
    private InterfaceNotifier notifier;
    private ServerUser menuUser;
    private UssdChecker4Connector ussdChecker;

    ///// adminpanel data store
    private MoneyCollectionHandler cashCollectionHandler;
    private MoneyCollectionHandler coinCollectionHandler;
    private ValidatorStatus validatorStatus;
    private PrinterStatus printerStatus;
    /**
     * Bit mask; only the RemoteStatus.BLOCKED bit is checked by the menu.
     */
    private Integer remoteStatus;
    /**
     * A null error count means no connection attempt has been reported, and the menu shows "-".
     */
    private Integer errCount;
    private Date lastConnect;

    /**
     * Handles service menu commands. Each reply is pushed through the notifier under a command key
     * such as "status" or "getcash".
     */
    private class ServiceMenuConnector implements AdminListener {

        private boolean busy = false;
        private NetworkConnectorUpdater ncu = new NetworkConnectorUpdater();

        public void onModemInfo() {
            try {
                // A missing modem configuration is turned into a readable menu error.
                if (ussdChecker == null) {
                    throw new Exception("Конфигурация модема не задана");
                }
                JSONObject o = ussdChecker.call();
                notifier.onServiceMenu("modeminfo", o);
            } catch (Exception ex) {
                log.error("Ошибка при запросе информации о модеме", ex);
                // 30583 is the error code used for every service menu failure in this class.
                notifier.onError(30583, "Ошибка при запросе информации о модеме: " + ex.getMessage());
            }
        }

        /**
         * Builds the cash and coin tables for the menu. Both boxes must be non-null.
         */
        public void getCash(CashBox cashBox, CashBox coinBox) {
            try {
                CashBoxModel cbm1 = new CashBoxModel(CashFactory.getDefaultInstance().getCashUnits(), cashBox.getKeeper(), new String[]{B.get("AdminPanel.cashPanel.table.nominal"), B.get("AdminPanel.cashPanel.table.count"), B.get("AdminPanel.cashPanel.table.sum"), B.get("AdminPanel.cashPanel.table.total")});
                CashBoxModel cbm2 = new CashBoxModel(CashFactory.getDefaultInstance().getCoinUnits(), coinBox.getKeeper(), new String[]{B.get("AdminPanel.cashPanel.table.nominal"), B.get("AdminPanel.cashPanel.table.count"), B.get("AdminPanel.cashPanel.table.sum"), B.get("AdminPanel.cashPanel.table.total")});
                JSONObject result = new JSONObject();
                JSONArray casharr = new JSONArray();
                JSONArray coinarr = new JSONArray();
                // Table columns 0 to 3 map to "col1" to "col4" in header order: nominal, count,
                // sum, total.
                for (int i = 0; i < cbm1.getRowCount(); i++) {
                    JSONObject row = new JSONObject();
                    row.put("col1", cbm1.getValueAt(i, 0));
                    row.put("col2", cbm1.getValueAt(i, 1));
                    row.put("col3", cbm1.getValueAt(i, 2));
                    row.put("col4", cbm1.getValueAt(i, 3));
                    casharr.put(row);
                }
                for (int i = 0; i < cbm2.getRowCount(); i++) {
                    JSONObject row = new JSONObject();
                    row.put("col1", cbm2.getValueAt(i, 0));
                    row.put("col2", cbm2.getValueAt(i, 1));
                    row.put("col3", cbm2.getValueAt(i, 2));
                    row.put("col4", cbm2.getValueAt(i, 3));
                    coinarr.put(row);
                }
                result.put("cash", casharr);
                result.put("coin", coinarr);
                notifier.onServiceMenu("getcash", result);
            } catch (Exception ex) {
                log.error("Ошибка при получении информации о наличности", ex);
                notifier.onError(30583, "Ошибка при получении информации о наличности");
            }
        }

        public void getStatus() {
            JSONObject o = new JSONObject();
            //состояние купюроприемника
            try {
                String validatorState = null;
                // With no validator status received yet the menu shows "-". The same holds for
                // printer and remote state below.
                if (validatorStatus == null) {
                    validatorState = "-";
                } else if (validatorStatus.isError()) {
                    validatorState = B.get("ServiceMenu.status.error");
                } else {
                    validatorState = B.get("ServiceMenu.status.ok");
                }
                o.put("validatorstatus", validatorState);
                //состояние принтера
                String printerState = null;
                if (printerStatus == null) {
                    printerState = "-";
                } else if (!printerStatus.isWork()) {
                    printerState = B.get("ServiceMenu.status.error");
                } else {
                    printerState = B.get("ServiceMenu.status.ok");
                }
                o.put("printerstatus", printerState);
                //состояние с удаленки
                String remoteState = null;
                if (remoteStatus == null) {
                    remoteState = "-";
                } else if ((remoteStatus & RemoteStatus.BLOCKED) != 0) {
                    remoteState = B.get("ServiceMenu.status.lock");
                } else {
                    remoteState = B.get("ServiceMenu.status.ok");
                }
                o.put("remotestatus", remoteState);
                // свободное место на диске
                String diskSpace = "" + (int) (new File(PathUtils.getAppHome()).getUsableSpace() / 1024 / 1024);
                o.put("diskspace", diskSpace);
                //соединение с сервером
                String conn = null;
                String lastconn = null;
                if (errCount == null) {
                    conn = "-";
                    lastconn = "-";
                } else {
                    if (errCount == 0) {
                        conn = B.get("ServiceMenu.status.ok");
                        // Minutes since the last successful connection. For example, 180000 ms /
                        // 1000 / 60 gives "3".
                        lastconn = "" + ((new Date().getTime() - lastConnect.getTime()) / 1000 / 60);

                    } else {
                        // The error count fills the {0} placeholder of the localized message.
                        conn = MessageFormat.format(B.get("ServiceMenu.status.net-error"), errCount);

                        if (lastConnect != null) {
                            lastconn = "" + ((new Date().getTime() - lastConnect.getTime()) / 1000 / 60);
                        } else {
                            lastconn = "-";
                        }
                    }
                }
                o.put("connect", conn);
                o.put("lastconnect", lastconn);
                //очередь
                String queue = "";
                Operation[] ops = clientInterface.getQueue().getOperations();
                GroupOperation[] gops = clientInterface.getQueue().getGroupOperations();
                // The queue size is plain operations plus group operations, with a null array
                // counted as zero. For example, 3 operations and 2 groups give "5".
                queue = "" + ((ops == null ? 0 : ops.length) + (gops == null ? 0 : gops.length));
                o.put("queue", queue);
                notifier.onServiceMenu("status", o);
            } catch (JSONException ex) {
                log.error("Ошибка при запросе статуса", ex);
                notifier.onError(30583, "Ошибка при запросе статуса: " + ex.getMessage());
            }
        }

        /**
         * Does nothing if no cash collection handler has been set.
         */
        @Override
        public void onCashMoneyCollection() {
            if (cashCollectionHandler != null) {
                incass(cashCollectionHandler.getBox());
                log.info("Проведина инкасация купюроприемника");
            }
        }

        @Override
        public void onCoinMoneyCollection() {
            if (coinCollectionHandler != null) {
                incass(coinCollectionHandler.getBox());
                log.info("Проведина инкасация монетоприемника");
            }
        }

        /**
         * Synchronized, so collection requests on this connector run one at a time.
         */
        private synchronized void incass(CashBox box) {
            if (!busy) {
                UserAction.getInstance().update();
                log.info("Запрос на инкассацию, инициатор: " + MoneyCollectionInitiator.CashInPerson);
                log.info("Инкассируем " + box);
                // The collection event goes to the server before the box is emptied. Its payload
                // is "initiator,deviceClass".
                clientInterface.sendEvent(new Event(EventType.MoneyCollection, MoneyCollectionInitiator.CashInPerson + "," + box.getDeviceClass()));
                // When collect() returns null, nothing is printed or sent, but completion is still
                // logged.
                Keeper keeper = box.collect();
                if (keeper != null) {
                    // If the sequence cannot be read, the id stays 0 and the collection is still
                    // printed and sent.
                    int id = 0;
                    try {
                        Sequence seq = SequenceManager.getInstance().getSequence("collection-id");
                        id = seq.next();
                    } catch (Exception ex) {
                        log.error("Ошибка при получении номера инкассации: ", ex);
                    }
                    // The collection carries the keeper's creation time and the service menu user.
                    MoneyCollection mc = new MoneyCollection(id, keeper, box.getDeviceClass(), keeper.getCreated(), menuUser);
                    printerQueue.print(mc);
                    clientInterface.sendMoneyCollection(mc);
                }
                log.info("Проинкассировано");
                busy = false;
            } else {
                log.error("Обрабатывается предыдущая инкассация");
            }
        }

        @Override
        public void onLocalUpdate() {
        }

        @Override
        public void onRebootTerminal() {
            log.info("Производим перезагрузку терминала");
            SafeReboot.getInstance().reboot();
        }

        @Override
        public void onPowerOffTerminal() {
            log.info("Выключение терминала");
            SafeReboot.getInstance().poweroff();
        }

        @Override
        public void onRestartSoftware() {
            log.info("Произвожу перезапуск ПО");
            // The exit flag must be written before System.exit, since nothing after that call
            // runs.
            DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_SERVICE_MENU);
            System.exit(0);
        }

        @Override
        public void onMinimizeSoftware() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onCloseSoftware() {
            log.info("Полный останов ПО");
            // Exit code 15 sets a full stop apart from a restart (0) and from starting the
            // configurator (16).
            System.exit(15);
        }

        @Override
        public void onTestPrinter() {
            log.info("Тестирую принтер");
            // A test print uses id -1, an empty keeper and no date, so the receipt is not a real
            // collection.
            MoneyCollection mc = new MoneyCollection(-1, new Keeper(), DeviceClass.CashAcceptor, null, menuUser);
            printerQueue.print(mc);
        }

        /**
         * The file is checked for existence first, so a missing file gives a readable menu
         * message.
         */
        private void localupdate(String filename) {
            try {
                log.info("Проверяем локальные обновления из меню");
                File local = new File(filename);
                if (!local.exists()) {
                    throw new Exception("Файл " + filename + " не найден");
                }
                LocalConnectorUpdater luc = new LocalConnectorUpdater();
                luc.checkUpdate(new File(filename));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
                log.error("Ошибка при выполнении локального обновления", ex);
            }
        }

        @Override
        public void onTestNetwork() {
            try {
                clientInterface.ping();
                // The result text is sent only if the ping did not throw. A failed ping is only
                // logged and gives no menu reply.
                String text = B.get("ServiceMenu.network-test.result", null);
                notifier.onServiceMenu("testnetwork", new JSONObject().put("test", text));
            } catch (Exception ex) {
                log.error("Ошибка при проверке связи", ex);
            }
        }

        @Override
        public void onStartConfig() {
            log.info("Запускаю конфигуратор.");
            System.exit(16);
        }

        @Override
        public void onCheckDealerBalance() {
            try {
                // The balance is requested for the service menu user's id.
                notifier.onServiceMenu("checkdealerbalance", new JSONObject().put("balance", clientInterface.getBalance(menuUser.getId())));
            } catch (Exception ex) {
                log.error("Ошибка запроса баланса агента", ex);
            }
        }

        @Override
        public void onExitConfigurator() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onNetworkUpdate() {
            try {
                log.info("Проверяем сетевые обновления из меню");

                // A new single-thread executor is made for each request, and the same updater
                // instance is reused. shutdown() lets the submitted task finish and then frees the
                // thread, so this method returns at once.
                ExecutorService service = Executors.newSingleThreadExecutor();

                service.execute(ncu);

                service.shutdown();
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
                log.error("Ошибка при выполнении сетевого обновления", ex);
            }
        }

        @Override
        public void onReportX() {
            try {
                // reportAndWait blocks the menu handler until the printer queue finishes the
                // report. Failures are shown with the common menu error code.
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportX));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onReportZ() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZ));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onReportZService() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZService));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onReportZMem() {
            try {
                getPrinterQueue().reportAndWait(new ReportRequest(KkmOperation.FormReportZMem));
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
            }
        }
    }
}
