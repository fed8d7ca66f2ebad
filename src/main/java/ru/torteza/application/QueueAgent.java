/*
 * Runs a background loop that keeps the terminal's local queue and reference data in step with the
 * server. Each pass reloads tuning values from the point options, hands the queued payments to
 * listeners, tries a one-time clock sync, and then refreshes reference books and pushes every
 * queued category of records, unless the server has blocked sending. The connector calls the two
 * update methods, which record the remote status bits, the time of last contact and the server's
 * reference version, and getRefs reads those fields to decide when to download. Queued records are
 * deleted only after the server accepts them, so refused or failed records stay for the next pass.
 */
package ru.torteza.application;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.ConfigurationSN;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.admin.UnloadSync;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.point.BINList;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.refs.References;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.queue.Queue;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.RefVersionObserver;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.system.util.os.OsApi;

/**
 * Implements both observer interfaces so the connector can push status and version changes into
 * this object. The run method loops until its thread is interrupted and closes the queue on exit,
 * so it is meant to be the body of its own thread.
 */
public class QueueAgent implements Runnable, RemoteStatusObserver,
        RefVersionObserver {

    /**
     * Minimum gap in minutes between two reference checks in getRefs. With 3, a check at 12:00:00
     * allows the next one only after 12:03:00.
     */
    private final int refsTimeOut = 3; // Период запроса справочников, минут
    /**
     * Fallback for the no-contact limit, used when the connect timeout from the point options is
     * unset or outside 1..24 minutes.
     */
    private final int defaultRefsMaxTimeOut = 20; // Максимальный период запроса
                                                  // справочников от последнего
                                                  // запроса
    private final int refsMaxTimeOutNight = 60; // Максимальный период запроса
                                                // справочников от последнего
                                                // запроса в ночное время
    private final int sleepOnFail = 1;
    /**
     * Connect timeout copied from the point options on each pass. It stays 0 until options load,
     * and calcTimeout then falls back to 20 minutes.
     */
    private int refsMaxTimeOut;

    /**
     * Outbox of records waiting for the server. Each send below reads an array from it and deletes
     * that same array on success, so records added meanwhile are kept.
     */
    private Queue queue;
    /**
     * Receives the commands that arrive inside a reference download.
     */
    private CommandStore commandStore;
    /**
     * Connector for all server calls. The constructor registers this agent on it for both kinds of
     * callback.
     */
    private ServerInterface serverInterface;

    private Logger log;

    /**
     * Zero until the first reference check, which makes that first check run at once. After that
     * it holds the time of the last check in milliseconds, set even when the download failed.
     */
    private long lastRefsRequest;
    /**
     * Time of the last remote status callback. getRefs forces a download when this is older than
     * calcTimeout minutes.
     */
    private long lastConnect;
    /**
     * Bit set from the server. The BLOCKED and CAN_SEND bits decide whether a pass sends anything.
     */
    private int remoteStatus;
    /**
     * Server's reference version as reported by the connector. 0 means none has been reported yet,
     * and then only a local version of 0 triggers a download by version.
     */
    private long remoteRefVersion = 0;
    /**
     * Turns true once a ping in sync returns without a ConnectorException. From then on sync does
     * nothing.
     */
    private boolean syncTime;
    /**
     * Largest number of single operations sent in one call; 0 or less lifts the limit. Reloaded
     * from the point options on each pass.
     */
    private int maxPackageSize = 3;
    /**
     * Pause between passes in seconds. Values of 0 or less are replaced by 10 in run.
     */
    private int timeout = 10;

    /**
     * Shared singleton. sendPackets locks on it while it serves an unload request placed in it.
     */
    private UnloadSync unloadSync;

    /**
     * Notified with the queued payments on each pass. The linked hash set drops duplicates and
     * keeps the order in which listeners were added.
     */
    private Set<QueueAgentListener> agentListeners;

    /**
     * Null arguments are rejected up front because every pass of run uses all three.
     */
    public QueueAgent(Queue queue, CommandStore commandStore,
            ServerInterface serverInterface) {
        if (queue == null) {
            throw new IllegalArgumentException("Нуждаюсь в Queue");
        }
        if (commandStore == null) {
            throw new IllegalArgumentException("Нуждаюсь в CommandStore");
        }
        if (serverInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ServerInterface");
        }

        this.queue = queue;
        this.commandStore = commandStore;
        this.serverInterface = serverInterface;
        // Registration happens here, so status and version callbacks can arrive before run starts.
        serverInterface.addRemoteStatusObserver(this);
        serverInterface.addRefVersionObserver(this);

        // With additivity off, messages from the "net" logger reach only the appenders attached to
        // it and do not also go to the parent loggers.
        log = Logger.getLogger("net");
        log.setAdditivity(false);

        unloadSync = UnloadSync.getInstance();

        // Starting the no-contact clock now keeps getRefs from measuring the silence from epoch
        // zero and downloading for that reason alone.
        lastConnect = System.currentTimeMillis();

        agentListeners = new LinkedHashSet<QueueAgentListener>();
    }

    /**
     * Called by the connector with new status bits. Refreshing lastConnect here is what tells
     * getRefs that the server is still reachable.
     */
    @Override
    public void update(int remoteStatus) {
        this.remoteStatus = remoteStatus;
        lastConnect = System.currentTimeMillis();
        log.debug("Получен новый удаленный статус: " + remoteStatus
                + ", обновлено время последнего доступа");

        // The queue lock follows the BLOCKED bit at once, without waiting for the next pass of
        // run.
        queue.setRemoteLock((remoteStatus & RemoteStatus.BLOCKED) != 0); // Удаленная
                                                                         // блокировка
    }

    /**
     * Only stores the value. getRefs compares it with the local version on its next due check.
     */
    @Override
    public void update(long version) {
        log.debug("Получена версия: " + version);
        remoteRefVersion = version;
    }

    @Override
    public void run() {
        log.info("Start thread");

        // Start delay of 15 s. An interrupt during it restores the flag, so the while loop is
        // skipped and the queue is closed right away.
        try {
            Thread.sleep(15000); // Задержка старта
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        
        boolean needPing = false;

        while (!Thread.currentThread().isInterrupted()) {
            // Tuning values are reread on each pass, so changed point options take effect on the
            // next pass. When the options are null or the manager throws, the previous values
            // stay.
            try {
                ReferenceManager rm = ReferenceManager.getInstance();
                if (rm.getPointOptions() != null) {
                    timeout = ReferenceManager.getInstance()
                            .getPointOptions().getQueueScanTimeout();
                    maxPackageSize = ReferenceManager.getInstance()
                            .getPointOptions().getMaxPackageSize();
                    refsMaxTimeOut = ReferenceManager.getInstance()
                            .getPointOptions().getConnectTimeout();
                }
            } catch (ReferenceException ex) {
            }

            // Wrapped separately so that a failing queue read or listener cannot stop the send
            // cycle below.
            try { // Информация о текущих операциях
                Operation[] operations = queue.getOperations();
                GroupOperation[] groupOperations = queue
                        .getGroupOperations();
                MoneyCollection[] moneyCollections = queue
                        .getMoneyCollections();

                for (QueueAgentListener qal : agentListeners) {
                    qal.onPaymentsInfo(operations, groupOperations,
                            moneyCollections);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
            }

            try {
                // Runs on each pass until the clock sync has once succeeded.
                sync();
                
                // Set only when the previous pass ended with an unexpected error, so one extra
                // ping checks the link before the normal work.
                if (needPing) {
                    log.info("Пингую сервер");
                    try {
                        serverInterface.ping();
                    } catch (ConnectorException ex) {
                        log.error("Ошибка при выполнении пинга", ex);
                    }
                }

                // Blocked without CAN_SEND: references and sending are skipped for 7 minutes (420
                // 000 ms), then the server is pinged. The bits change only through update, so the
                // loop keeps taking this branch until the connector reports a new status.
                if ((remoteStatus & RemoteStatus.BLOCKED) != 0) { // Машина
                                                                  // заблокирована
                                                                  // командой
                                                                  // от
                                                                  // сервера
                    if ((remoteStatus & RemoteStatus.CAN_SEND) == 0) {
                        // Продолжительность 7 минут
                        Thread.sleep(7 * 60 * 1000);

                        try {
                            serverInterface.ping();
                        } catch (ConnectorException ex) {
                            log.error("Ошибка при выполнении пинга", ex);
                        }

                    } else {
                        // Blocked but with CAN_SEND set: the pass does the same work as an
                        // unblocked one.
                        getRefs();
                        sendPackets();
                    }
                } else {
                    getRefs();
                    sendPackets();
                }
                // With timeout 15 the pause is 15 000 ms; with 0 or a negative value it is 10 000
                // ms. needPing is cleared only after a pass reaches this point without error.
                Thread.sleep((timeout <= 0 ? 10 : timeout) * 1000);
                needPing = false;
            } catch (InterruptedException ex) {
                // An interrupt during any sleep in the pass restores the flag and ends the loop.
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                // Any other error, including runtime failures inside getRefs or sendPackets, is
                // logged, makes the next pass ping first, and waits 30 s so a repeating fault does
                // not spin the loop.
                needPing = true;
                log.error(ex, ex);
                ThreadUtil.sleep(30000);
            }
        } // while (!Thread.currentThread().isInterrupted())

        // Closed only after the loop exits, so no send runs against a closed queue.
        queue.close();

        log.info("Stop thread");
    }

    public void addAgentListener(QueueAgentListener listener) {
        // Null is ignored. Adding the same listener twice has no effect because of the set.
        if (listener != null) {
            agentListeners.add(listener);
        }
    }

    /**
     * Downloads reference books when they are due. A check runs at most every refsTimeOut minutes,
     * and a due check downloads only when the versions differ or the server has been silent too
     * long. Each section present in the reply replaces the local one, and the version is stored
     * last.
     */
    private void getRefs() {
        // With lastRefsRequest 1 000 000 and now 1 180 001, the difference 180 001 exceeds 180
        // 000, so the check is due.
        if ((lastRefsRequest == 0) // Первая загрузка
                || (System.currentTimeMillis() - lastRefsRequest > refsTimeOut * 60 * 1000)) { // Уже
                                                                                               // прошло
                                                                                               // больше
                                                                                               // времени,
                                                                                               // чем
                                                                                               // таймаут

            ReferenceManager refMan = null;
            try {
                refMan = ReferenceManager.getInstance();
            } catch (ReferenceException ex) {
                // If the manager cannot be obtained, nothing is downloaded, but lastRefsRequest is
                // still stamped below, so the next try waits another 3 minutes.
                log.error(ex, ex);
            }
            if (refMan != null) {
                boolean flag = false; // Флаг необходимости загрузки справочников

                // With local 41 and remote 42 a download starts. With local 41 and remote 0 this
                // rule does not fire and only the no-contact rule can. With local 0 it always
                // fires.
                if (((refMan.getVersion() != remoteRefVersion) // Изменилась
                                                               // версия на
                                                               // сервере
                        && (remoteRefVersion > 0)) || (refMan.getVersion() == 0)) { // Нет
                                                                                    // версии
                                                                                    // справочников,
                                                                                    // получаем
                                                                                    // ее
                    // с сервера
                    log.info("Изменилась версия справочников на сервере: local="
                            + refMan.getVersion() + " remote="
                            + remoteRefVersion);
                    flag = true;
                } else if (System.currentTimeMillis() - lastConnect > calcTimeout(refMan
                        .getPointOptions().isUseNightMode()) * 60 * 1000) {
                    log.info("Не соединялись с сервером более "
                            + calcTimeout(refMan.getPointOptions()
                                    .isUseNightMode()) + " минут");
                    flag = true;
                }

                // Neither rule fired, so the method returns without stamping lastRefsRequest and
                // the next pass checks again.
                if (!flag) {
                    return;
                }

                References references = null;
                try {
                    // On failure references stays null. The error path sleeps one minute and then
                    // falls through to the stamp at the end.
                    references = serverInterface.getReferences();
                } catch (ConnectorException ex) {
                    log.info("Добавляем событие: " + ex.getMessage());
                    // Only the exact message "Sign error" also queues a SoftwareFault event, which
                    // is then sent with the other events.
                    if ("Sign error".equals(ex.getMessage())) {
                        log.info("Добавляем событие");
                        queue.putEvent(new Event(EventType.SoftwareFault,
                                "references sign error"));
                    }

                    log.error(
                            "Ошибка при запросе справочников", ex);
                    sleepOnFail();
                }

                // Each section is applied only when present, so a partial reply replaces only the
                // parts it carries and keeps the rest.
                if (references != null) {

                    if (references.getDealer() != null) {
                        refMan.setDealer(references.getDealer());
                        log.info("Получена новая информация о дилере: "
                                + references.getDealer());
                    }

                    if (references.getMenuItemStates() != null) {
                        refMan.setMenuItemStates(references
                                .getMenuItemStates());
                        log.info("Получены новые состояния кнопок меню");
                    }

                    if (references.getMenu() != null) {
                        refMan.setMenu(references.getMenu());
                        log.info("Получено новое меню: " + references.getMenu());
                    }

                    if (references.getPoint() != null) {
                        refMan.setPoint(references.getPoint());

                        // The time zone is applied only when the point carries one and the
                        // property timezone.update.enable is true; its default is false.
                        if (references.getPoint().getTimeZone() != null
                                && AppDefaults.getInstance().getBooleanProperty("timezone.update.enable", false)
                            ) { // Заполнен часовой пояс
                            try {
                                // The OS call takes whole hours: the raw offset in ms divided by 3
                                // 600 000 with integer division, so 10 800 000 gives 3. The raw
                                // offset excludes daylight saving. The JVM default zone is then
                                // read from the point that setPoint has just stored, so the two
                                // steps must stay in this order.
                                log.info("Результат установки часового пояса: "
                                        + ru.torteza.system.util.os.OsApi
                                                .getInstance().setTimeZone(
                                                        TimeZone.getTimeZone(
                                                                references
                                                                        .getPoint()
                                                                        .getTimeZone())
                                                                .getRawOffset() / 3600000));
                                TimeZone.setDefault(TimeZone.getTimeZone(ReferenceManager
                                        .getInstance().getPoint().getTimeZone()));
                            } catch (Throwable e) {
                                // A failure here is logged and the remaining sections are still
                                // applied.
                                log.error(e, e);
                            }
                        }

                        log.info("Получена новое информация о точке: "
                                + references.getPoint());
                    }

                    if (references.getPointOptions() != null) {
                        refMan.setPointOptions(references.getPointOptions());
                        log.info("Получены новые параметры точки");
                    }

                    if (references.getServiceOptions() != null) {
                        refMan.setServiceOptions(references
                                .getServiceOptions());
                        log.info("Получены опции по предзакупке карт");
                    }

                    if (references.getPersonalNumbers() != null) {
                        refMan.setPersonalNumbers(references
                                .getPersonalNumbers());
                        log.info("Получены персональные номера");
                    }

                    if (references.getBanners() != null) {
                        refMan.setBanners(references.getBanners());
                        log.info("Получены рекламные баннеры: "
                                + Arrays.toString(references.getBanners()));
                    }

                    if (references.getMovies() != null) {
                        refMan.setMovies(references.getMovies());
                        log.info("Получены рекламные ролики: "
                                + Arrays.toString(references.getMovies()));
                    }

                    if (references.getCheckAdvs() != null) {
                        refMan.setCheckAdvs(references.getCheckAdvs());
                        log.info("Получена реклама на чеках: "
                                + Arrays.toString(references.getCheckAdvs()));
                    }

                    if (references.getAuth() != null) {
                        refMan.setAuth(references.getAuth());
                        log.info("Получены данные почтового сервера");
                    }

                    if (references.getUpdateOptions() != null) {
                        refMan.setUpdateOptions(references.getUpdateOptions());
                        log.info("Получены данные для системы обновлений");
                    }

                    if (references.getCommands() != null) {
                        // Commands go to the command store instead of the reference manager, which
                        // is where they are executed from.
                        commandStore.add(references.getCommands());
                    }

                    if (references.getPaymentSystem() != null) {
                        refMan.setPaymentSystem(references.getPaymentSystem());
                        log.info("Получены данные по платежной системе");
                    }

                    if (references.getBank() != null) {
                        refMan.setBank(references.getBank());
                        log.info("Получены данные по обслуживающему банку");
                    }

                    if (references.getServerAddresses() != null) {
                        refMan.setServerAddresses(references
                                .getServerAddresses());
                        log.info("Получены данные по адресам сервера");
                    }

                    if (references.getServerUsers() != null) {
                        refMan.setServerUsers(references.getServerUsers());
                        log.info("Получены данные по доступу в секретное меню");
                    }

                    if (references.getPromos() != null) {
                        refMan.setPromos(references.getPromos());
                        log.info("Получена информация по промо акциям");
                    }

                    if (references.getBonuses() != null) {
                        refMan.setBonuses(references.getBonuses());
                        log.info("Получена информация по бонусам");
                    }

                    if (references.getCurrencyRates() != null) {
                        refMan.setCurrencyRates(references.getCurrencyRates());
                        log.info("Получена инфомация по курсам валют: "
                                + Arrays.asList(references.getCurrencyRates()));
                    }
                    
                    if (references.getProviderCurrencyRates() != null) {
                        refMan.setProviderCurrencyRates(references.getProviderCurrencyRates());
                        log.info("Получена инфомация по курсам валют провайдеров: "
                                + Arrays.asList(references.getProviderCurrencyRates()));
                    }
                    
                    if (references.getChanged() != null) {
                        // Updates the listed menu items one by one instead of replacing the whole
                        // menu.
                        refMan.updateChangedMenuItems(references.getChanged());
                        log.info("Получена инфомация по измененным пунктам меню: "
                                + Arrays.asList(references.getChanged()));
                    }
                    
                    if (references.getWeather() != null) {
                        refMan.setWeather(references.getWeather());
                        log.info("Получена инфомация о погоде: "
                                + Arrays.asList(references.getWeather()));
                    }
                    
                    BINList binList = references.getBinList();
                    if (binList != null) {
                        refMan.setBinList(binList);
                        log.info("Получен PAN-фильтр: "
                                + Arrays.asList(binList));
                        // The card module may be absent. Any error from it is logged and the rest
                        // of the download is still applied.
                        try {
                            CardModuleStore.getInstance().updatePanFilter(binList);
                        } catch (Throwable e) {
                            log.info("BankCard module is not available");
                        }
                    }
                    
                    if (references.getFraudControlRules() != null) {
                        refMan.setFraudControlRules(references.getFraudControlRules());
                        log.info("Получена информация о правилах обнаружения мошенничества: "
                                + Arrays.asList(references.getFraudControlRules()));
                    }

                    // Stored after all sections. If a setter throws before this point, the local
                    // version and lastRefsRequest stay unchanged, so after the error pause in run
                    // the next pass attempts the download again.
                    log.info("Новая версия справочников: "
                            + references.getVersion());
                    refMan.setVersion(references.getVersion());
                }
            }

            // Set whether or not a download happened, so the 3-minute gap counts from this check.
            lastRefsRequest = System.currentTimeMillis();
        } // if (System.currentTimeMillis() - lastRefsRequest > refsTimeOut *
          // 60 * 1000)
    }

    /**
     * Serves a pending unload request first, then sends each queued category in a fixed order.
     * Each category is sent as one batch, and the array read is deleted only on a true reply;
     * false only logs, and the records stay. A ConnectorException from any send skips all later
     * categories for this pass and sleeps one minute.
     */
    private void sendPackets() {
        // The request is read, served and cleared while holding the shared object's monitor, so
        // other code that synchronizes on it sees either the pending request or its result
        // together with the cleared unloader.
        synchronized (unloadSync) {
            if (unloadSync.getUnloader() != null) {
                log.info("Выгрузка неотправленных платежей");

                try {
                    List<Operation> ops = new LinkedList<Operation>();

                    Operation[] operations;

                    operations = queue.getAllOperations();

                    if (operations != null) {
                        ops.addAll(Arrays.asList(operations));

                        log.info("Всего неотправленных платежей в очереди: "
                                + ops.size());

                        // The unloader gets every queued operation and returns the ones it
                        // exported. Only those returned are counted and removed from the queue.
                        Operation[] remOp = unloadSync.getUnloader()
                                .onUnload(ops.toArray(new Operation[ops.size()]));

                        log.info("Выгружено платежей: " + remOp.length
                                + ", удаляю из очереди");

                        // The result count is published before the deletion.
                        unloadSync.setResult(remOp.length);

                        ops.clear();

                        List<Operation> gops = new LinkedList<Operation>();

                        // Group operations are split off because the queue deletes them through a
                        // separate method that takes a GroupOperation array.
                        for (Operation o : remOp) {
                            if (o instanceof Operation
                                    && !(o instanceof GroupOperation)) {
                                ops.add(o);
                            } else {
                                gops.add(o);
                            }
                        }

                        queue.deleteOperations(ops.toArray(new Operation[ops
                                .size()]));
                        queue.deleteGroupOperations(gops
                                .toArray(new GroupOperation[gops.size()]));
                    } else {
                        log.info("Нет платежей для выгрузки");

                        // Empty queue: the result is null and the request is dropped.
                        unloadSync.setResult(null);
                        unloadSync.setUnloader(null);
                    }
                } catch (IOException ex) {
                    log.error(ex, ex);

                    // On IOException the exception object itself becomes the result and nothing is
                    // deleted.
                    unloadSync.setResult(ex);
                } finally {
                    // Cleared in every case, so each request is served only once.
                    unloadSync.setUnloader(null);
                }
            }
        }

        try {
            // SystemInfo is a single object and is dequeued by setting it to null after a true
            // reply.
            SystemInfo si = queue.getSystemInfo();
            if (si != null) {
                log.info("Посылаю SystemInfo");
                if (serverInterface.sendSystemInfo(new SystemInfo[] { si })) {
                    log.info("Успешно отправлено. Удаляю из очереди");
                    queue.setSystemInfo(null);
                } else {
                    log.error("Сервер отказал в регистрации информации");
                }
            }

            EnvRiskFactors erf = queue.getEnvRiskFactors();
            if (erf != null) {
                log.info("Send EnvRiskFactors");
                if (serverInterface.sendEnvRiskFactors(erf)) {
                    log.info("Success");
                    queue.setEnvRiskFactors(null);
                } else {
                    log.error("Error");
                }
            }

            // All queued events go in one call. On a false reply they stay and are retried on the
            // next pass.
            Event[] events = queue.getEvents();
            if ((events != null) && (events.length > 0)) {
                log.info("Всего событий в очереди: " + events.length);
                if (serverInterface.sendEvents(events)) {
                    log.info("События успешно отправлены, удаляю из очереди");
                    queue.deleteEvents(events);
                } else {
                    log.error("Сервер отказал в регистрации событий");
                }
                events = null;
            }

            // Z-reports have their own catch, so an Exception here is logged and the later
            // categories still go out.
            ZReportInfo[] zReportInfos = queue.getZReportInfos();
            if ((zReportInfos != null) && (zReportInfos.length > 0)) {
                try {
                    log.info("Всего z-отчетов в очереди: "
                            + zReportInfos.length);

                    if (serverInterface.sendZReportInfos(zReportInfos)) {
                        log.info("z-отчеты успешно отправлены, удаляю из очереди");
                        queue.deleteZReportInfo(zReportInfos);
                    } else {
                        log.error("Сервер отказал в регистрации z-отчетов");
                    }
                    zReportInfos = null;
                } catch (Exception ex) {
                    log.error(ex, ex);
                }
            }

            DeviceInfo[] infos = queue.getDeviceInfo();
            if ((infos != null) && (infos.length > 0)) {
                log.info("Всего информации об устройствах: " + infos.length);
                log.info("Проверяем серийники у устройств. "
                        + "Если есть пустые при заданных вручную, проставляем");
                // Blank serials are filled in place before sending. On success the same changed
                // array is deleted from the queue.
                checkDeviceSerialNumber(infos);
                if (serverInterface.sendDeviceInfo(infos)) {
                    log.info("Инфрмация об устройствах успешно отправлена, удаляю из очереди");
                    queue.deleteDeviceInfos(infos);
                } else {
                    log.error("Сервер отказал в регистрации информации об устройствах");
                }
            }

            DeviceStatus[] statuses = queue.getDeviceStatuses();
            if ((statuses != null) && (statuses.length > 0)) {
                log.info("Всего статусов в очереди: " + statuses.length);
                if (serverInterface.sendStatuses(statuses)) {
                    log.info("Статусы успешно отправлены, удаляю из очереди");
                    queue.deleteDeviceStatuses(statuses);
                } else {
                    log.error("Сервер отказал в регистрации статусов");
                }
            }

            BoxInfo[] boxInfos = queue.getDispenserBoxInfos();
            if ((boxInfos != null) && (boxInfos.length > 0)) {
                log.info("Всего информации о боксах в очереди: "
                        + boxInfos.length);
                if (serverInterface.sendBoxInfos(boxInfos)) {
                    log.info("Информация о боксах успешно отправлена, удаляю из очереди");
                    queue.deleteDispenserBoxInfos(boxInfos);
                } else {
                    log.error("Сервер отказал в регистрации информации о боксах");
                }
            }

            BoxStatus[] boxStatuses = queue.getDispenserBoxStatuses();
            if ((boxStatuses != null) && (boxStatuses.length > 0)) {
                log.info("Всего статусов боксов в очереди: "
                        + boxStatuses.length);
                if (serverInterface.sendBoxStatuses(boxStatuses)) {
                    log.info("Статусы боксов успешно отправлены, удаляю из очереди");
                    queue.deleteDispenserBoxStatuses(boxStatuses);
                } else {
                    log.error("Сервер отказал в регистрации статусов боксов");
                }
            }

            BoxAmount[] boxAmounts = queue.getDispenserBoxAmounts();
            if ((boxAmounts != null) && (boxAmounts.length > 0)) {
                log.info("Всего информации о заполенности боксов в очереди: "
                        + boxAmounts.length);
                if (serverInterface.sendBoxAmounts(boxAmounts)) {
                    log.info("Информация о заполненности боксов успешно отправлена, удаляю из очереди");
                    queue.deleteDispenserBoxAmounts(boxAmounts);
                } else {
                    log.error("Сервер отказал в регистрации информации о заполненности боксов");
                }
            }

            // Only operations that were never tried, were last tried more than 7 minutes (420 000
            // ms) ago, or carry a stamp in the future after a clock change are sent. With now 1
            // 000 000, a stamp of 700 000 gives 300 000 ms and is held, while a stamp of 500 000
            // gives 500 000 ms and is sent.
            Operation[] operations = queue.getOperations();
            if ((operations != null) && (operations.length > 0)) {
                log.info("Всего операций в очереди: " + operations.length
                        + " фильтрую подходящие");
                List<Operation> fl = new LinkedList<Operation>();
                long now = System.currentTimeMillis();
                for (Operation op : operations) {
                    if ((op.getLastProcess() == 0) 
                        || ((now - op.getLastProcess()) > (7 * 60 * 1000))
                        || (op.getLastProcess() > now)) {
                        
                        fl.add(op);
                    }
                }

                if (fl.size() > 0) {
                    operations = fl.toArray(new Operation[fl.size()]);

                    // With 5 eligible operations and maxPackageSize 3, the first three in queue
                    // order are sent and the other two wait for a later pass.
                    if (maxPackageSize > 0
                            && operations.length > maxPackageSize) {
                        log.info("Ограничение на размер пакета платежей: "
                                + maxPackageSize);
                        operations = Arrays.copyOf(operations, maxPackageSize);
                    }

                    // Results are matched to operations by index, so states[i] describes
                    // operations[i].
                    OperationState[] states = serverInterface
                            .processWithResult(operations);
                    log.info("Result: " + Arrays.toString(states));
                    List<Operation> remOp = new LinkedList<Operation>();

                    now = System.currentTimeMillis();
                    for (int i = 0; i < states.length; i++) {
                        OperationState os = states[i];
                        Operation op = operations[i];
                        log.info("Op: " + op + "->" + os);
                        // A result counts only when both check number and operation id match the
                        // operation at the same index. Otherwise the operation is neither removed
                        // nor stamped, so it is eligible again on the next pass.
                        if ((os.getCheck() == op.getCheckNumber())
                                && (os.getIdOperation() == op
                                        .getIdOperation())) {
                            // Error 0 and error 6 both remove the operation. Any other code stamps
                            // it with the current time, so the filter above holds it back for 7
                            // minutes.
                            if (os.getError() == 0) { // Нет ошибки
                                log.info("Success state, remove");
                                remOp.add(op);
                            } else if (os.getError() == 6) { // Ошибка в купюроприемнике
                                log.info("Error in cash units, remove");
                                remOp.add(op);
                            } else {
                                log.info("Other error, operation will send later");
                                op.setLastProcess(now);
                            }
                        } else {
                            log.error("Wrong result metrics");
                        }
                    }

                    if (remOp.size() > 0) {
                        log.info("Delete " + remOp.size() + " operations");
                        queue.deleteOperations(remOp.toArray(new Operation[remOp
                                .size()]));
                    } else {
                        log.info("Nothing to delete");
                    }
                }
            }

            // Group operations are all sent in one call, without the package size limit used for
            // single operations.
            GroupOperation[] groupOperations = queue.getGroupOperations();
            if ((groupOperations != null) && (groupOperations.length > 0)) {
                log.info("Всего групповых операций в очереди: "
                        + groupOperations.length);
                if (serverInterface.processGroup(groupOperations)) {
                    log.info("Групповые операции успешно отправлены, удаляю из очереди");
                    queue.deleteGroupOperations(groupOperations);
                } else {
                    log.error("Сервер отказал в регистрации групповых операций");
                }
            }

            MoneyCollection[] moneyCollections = queue.getMoneyCollections();
            if ((moneyCollections != null) && (moneyCollections.length > 0)) {
                log.info("Всего инкассаций в очереди: "
                        + moneyCollections.length);
                if (serverInterface.sendMoneyCollection(moneyCollections)) {
                    log.info("Инкассации успешно отправлены, удаляю из очереди");
                    queue.deleteMoneyCollections(moneyCollections);
                } else {
                    log.error("Сервер отказал в регистрации инкассаций");
                }
            }

            Statistics[] stats = queue.getStatistics();
            if ((stats != null) && (stats.length > 0)) {
                log.info("Всего записей статистики в очереди: "
                        + stats.length);
                if (serverInterface.sendStatistics(stats)) {
                    log.info("Статистика успешно отправлена, удаляю из очереди");
                    queue.deleteStatistics(stats);
                } else {
                    log.error("Сервер отказал в регистрации статистики");
                }
            }
            
            AdvStatistic[] advStats = queue.getAdvStatistics();
            if ((advStats != null) && (advStats.length > 0)) {
                log.info("Всего записей adv статистики в очереди: "
                        + advStats.length);
                if (serverInterface.sendAdvStatistics(advStats)) {
                    log.info("Adv Статистика успешно отправлена, удаляю из очереди");
                    queue.deleteAdvStatistics(advStats);
                } else {
                    log.error("Сервер отказал в регистрации adv статистики");
                }
            }
            
            SaleConfirm[] confirms = queue.getSaleConfirms();
            if ((confirms != null) && (confirms.length > 0)) {
                log.info("Всего подтверждений продаж: "
                        + confirms.length);
                if (serverInterface.registerSales(confirms)) {
                    log.info("Подтверждения продаж успешно отправлены, удаляю из очереди");
                    queue.deleteSaleConfirms(confirms);
                } else {
                    log.error("Сервер отказал в регистрации подтверждений продаж");
                }
            }

            // Modem state is a single record and is removed only after a true reply.
            ModemState state = queue.getModemState();
            if (state != null) {
                log.info("Отправляю данные по модему: " + state);
                if (serverInterface.sendModemState(state)) {
                    log.info("Статус модема отправлен");
                    queue.deleteModemState(state);
                } else {
                    log.error("Сервер отказал в регистрации состояния модема");
                }
            }

            NetworkDevice[] devices = queue.getNetworkDevices();
            if ((devices != null) && (devices.length > 0)) {
                log.info("Отправляю данные по сетевым интерфейсам");
                if (serverInterface.sendNetworkDevices(devices)) {
                    log.info("Сетевые интерфейсы отправлены");
                    queue.deleteNetworkDevices(devices);
                } else {
                    log.error("Сервер отказал в регистрации сетевых интерфейсов");
                }
            }

            CommandResult[] commandResults = queue.getCommandResults();
            if ((commandResults != null) && (commandResults.length > 0)) {
                log.info("Отправляю подтверждения исполнения команд");
                if (serverInterface.commandConfirm(commandResults)) {
                    log.info("Подтверждения отправлены");
                    queue.deleteCommandResults(commandResults);
                } else {
                    log.error("Сервер отказал в регистрации подтверженияй команд");
                }
            }

            // The free disk space value is a single record and is cleared by setting it to null
            // after a true reply.
            if (queue.getDiskSpace() != null) {
                log.info("Отправляю свободное место на диске на сервер: "
                        + queue.getDiskSpace() + " Mb");
                if (serverInterface.sendSpace(queue.getDiskSpace())) {
                    log.info("Запрос успешно отправлен");
                    queue.setDiskSpace(null);
                } else {
                    log.error("Сервер отказал в регистрации св. места");
                }
            }

            JammInfo[] jammInfos = queue.getJamms();
            if ((jammInfos != null) && (jammInfos.length > 0)) {
                log.info("Отправляю информацию о зажевывании");
                if (serverInterface.sendJamm(jammInfos)) {
                    log.info("Запросы отправлены");
                    queue.deleteJamm(jammInfos);
                } else {
                    log.error("Сервер отказал в регистрации зажевываний");
                }
            }

            NetworkStatistics[] nses = queue.getNetworkStatistics();
            if ((nses != null) && (nses.length > 0)) {
                log.info("Отправляю статистику сетевых соединений");
                if (serverInterface.sendNetworkStatistics(nses)) {
                    log.info("Статистика отправлена");
                    queue.deleteNetworkStatistics(nses);
                } else {
                    log.error("Сервер отказал в регистрации сетевой статистики");
                }
            }

            CbcStatus[] csrs = queue.getCbcStates();
            if ((csrs != null) && (csrs.length > 0)) {
                List<CbcStatus> list = new LinkedList<CbcStatus>();
                // Only statuses whose sendTimeout is null or already past are sent. One with
                // sendTimeout 5 s in the future stays in the queue untouched until a later pass.
                for (CbcStatus cs : csrs) {
                    if ((cs.getSendTimeout() == null)
                            || (cs.getSendTimeout() < System
                                    .currentTimeMillis())) {
                        list.add(cs);
                    }
                }

                csrs = list.toArray(new CbcStatus[list.size()]);

                // When every status is still held, no call is made.
                if (csrs.length > 0) {
                    log.info("Отправляю результат гашения карты сдачи");
                    if (serverInterface.sendActivateStatus(csrs)) {
                        log.info("Успешно отправлено");
                        queue.deleteCbcStates(csrs);
                    } else {
                        log.error("Сервер отказал в регистрации результатов активаций карт сдач");
                    }
                }
            }

            UpdateState[] updateStates = queue.getUpdateStates();
            if (updateStates != null && updateStates.length > 0) {
                log.info("Отправляю статус обновления: "
                        + Arrays.toString(updateStates));

                // Update states go one per call and are deleted one by one, so a refused state
                // does not hold back the others.
                for (UpdateState status : updateStates) {
                    if (serverInterface.sendUpdateState(status)) {
                        log.info("Успешно отправлено");
                        queue.deleteUpdateStatus(status);
                    } else {
                        log.error("Сервер отказал в регистрации");
                    }
                }
            }
            
            Demand[] demands = queue.getDemands();
            if (demands != null && demands.length > 0) {
                log.info("Отправляю запросы: " + Arrays.toString(demands));
                // All demands go in one call and are deleted together on a true reply.
                if (serverInterface.demand(demands)) {
                    log.info("Успешно отправлено");
                    queue.deleteDemand(demands);
                } else {
                    log.error("Сервер отказал в регистрации");
                }                
            }

        } catch (ConnectorException ex) {
            // Any ConnectorException lands here and the sending stops for this pass. The
            // one-minute pause delays the next pass as well.
            log.error("Сбой при отсылке пакетов", ex);
            sleepOnFail();
        }
    }


    /**
     * Fills blank serials of validator, modem and printer entries with the numbers configured by
     * hand in the serial store. A non-empty serial is never replaced, other device classes are
     * left as they are, and nothing changes when the store holds no numbers. For example, a
     * FiscalPrinter entry with serial "" takes the stored PRINTER number when that number is
     * non-empty.
     */
    private void checkDeviceSerialNumber(DeviceInfo[] infos) {
        SerialNumbersStore store = ConfigurationSN.getInstance().getStore();
        if (store.getNumbers() != null) {
            String serialManual = "";
            for (int i = 0; i < infos.length; i++) {
                short deviceClass = infos[i].getDeviceClass();
                String serial = infos[i].getSerial();
                // Cash acceptors use the number stored under VALIDATOR.
                if (deviceClass == DeviceClass.CashAcceptor.getCode()) {
                    if (serial == null || serial.isEmpty()) {
                        serialManual = store.
                                getSerial(SerialNumbersStore.Type.VALIDATOR);
                        if (serialManual != null && !serialManual.isEmpty()) {
                            infos[i].setSerial(serialManual);
                        }
                    }
                } else if (deviceClass == DeviceClass.Modem.getCode()) {
                    if (serial == null || serial.isEmpty()) {
                        serialManual = store.
                                getSerial(SerialNumbersStore.Type.MODEM);
                        if (serialManual != null && !serialManual.isEmpty()) {
                            infos[i].setSerial(serialManual);
                        }
                    }
                } else if (deviceClass == DeviceClass.PosPrinter.getCode()
                        || deviceClass == DeviceClass.IppPrinter.getCode()
                        || deviceClass == DeviceClass.FiscalPrinter.getCode()) {
                    if (serial == null || serial.isEmpty()) {
                        serialManual = store.
                                getSerial(SerialNumbersStore.Type.PRINTER);
                        if (serialManual != null && !serialManual.isEmpty()) {
                            infos[i].setSerial(serialManual);
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks the agent thread for sleepOnFail minutes (60 000 ms) after a failed reference
     * download, a failed send or a failed sync ping.
     */
    private void sleepOnFail() {
        log.error("Произошла ошибка при взаимодействии с сервером. Спим "
                + sleepOnFail + " минуты");
        ThreadUtil.sleep(sleepOnFail * 60 * 1000);
    }

    /**
     * Returns the no-contact limit in minutes. The day window is hours 7 through 22, that is 07:00
     * to 22:59, and without night mode every hour counts as day. By day, refsMaxTimeOut 15 gives
     * 15, while 0 or 30 gives 20. At 23:00 with night mode on the result is 60.
     */
    private int calcTimeout(boolean useNightMode) {
        Calendar calendar = new GregorianCalendar();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (hour >= 7 && hour <= 22 || !useNightMode) {
            return (refsMaxTimeOut > 0 && refsMaxTimeOut < 25
                    ? refsMaxTimeOut : defaultRefsMaxTimeOut);
        } else {
            return refsMaxTimeOutNight;
        }
    }

    /**
     * Runs until one ping returns without a ConnectorException. syncTime is set as soon as the
     * ping returns, so a null date also ends the attempts.
     */
    private void sync() { // Синхронизация времени
        if (!syncTime) {

            log.info("Пробую синхронизировать время");

            try {
                Date date = serverInterface.ping();
                syncTime = true;
                if (date != null) {
                    Date now = new Date();
                    log.info("Время сервера: " + date
                            + ", время автомата: " + now);
                    // Only a skew above 5 minutes (300 000 ms) changes the clock. A server at
                    // 12:00 and a local clock at 11:57 differ by 3 minutes, so nothing happens.
                    if (Math.abs(now.getTime() - date.getTime()) > 5 * 60 * 1000) {
                        log.info("Время отличается более чем на 5 минут. Синхронизирую");
                        int res = OsApi.getInstance().setLocalTime(date);
                        if (res == 0) {
                            log.info("Время успешно установлено, "
                                    + "новое время: " + new Date());

                            // A skew above 30 minutes restarts the program, but only when the
                            // JVM's own clock moved by more than 10 s after the OS call. A server
                            // at 12:00 against 11:20 local gives 40 minutes, and if new Date()
                            // then reads about 12:00 the jump exceeds 10 s and the restart
                            // follows.
                            if (Math.abs(now.getTime() - date.getTime()) > 30 * 60 * 1000) {

                                Date now2 = new Date();
                                if (Math.abs(now2.getTime() - now.getTime()) > 10 * 1000) {
                                    log.info("Время сильно отличается от локального. Перезапускаю ПО");
                                    SafeReboot.getInstance().restart(0);
                                } else {
                                    // The OS accepted the new time, but the JVM clock did not
                                    // move, so no restart is done.
                                    log.error(
                                            "Проблема с часовыми поясами. Ничего не делаю");
                                }
                            }
                        } else {
                            log.info("Время НЕ установлено, текущее время: "
                                    + new Date() + ", ошибка=" + res);
                        }
                    }
                } else {
                    log.info("Нет доступа к серверу");
                }
            } catch (ConnectorException ex) {
                // A ConnectorException leaves syncTime false, so the next pass retries after the
                // one-minute pause.
                log.error("Ошибка при запросе времени", ex);

                sleepOnFail();
            } catch (Throwable ex) {
                // Other errors are only logged. syncTime may already be true at this point, in
                // which case no retry follows.
                log.error("Сбой при синхронизации", ex);
            }
        }
    }
}
