/*
 * Starts and stops a kiosk terminal whose screens are served to a browser instead of a desktop
 * window. start reads the reboot-cause flags and builds the server connector with its queues, the
 * printer queue, the mandatory bill acceptor and optional coin acceptor, and the network,
 * watchdog, scanner and modem helpers. It wires these as observers of one another and of a shared
 * state facade and web context, and only then starts every collected worker thread and the
 * context. The threads list and the scheduler are the state shared between start and stop. Any
 * Throwable during start is logged and ends the process with status 1.
 */
package ru.torteza.app.html;

import i18n.B;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;
import ru.torteza.app.Application;
import ru.torteza.app.ApplicationException;
import ru.torteza.app.DaemonVersion;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.utils.UssdChecker4Connector;
import ru.torteza.app.messages.AppB;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.AppStateWatcherImpl;
import ru.torteza.app.state.BaseFacadeEngine;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.timer.TimerThread;
import ru.torteza.application.AppDiskErrorListener;
import ru.torteza.application.BDPNUpdater;
import ru.torteza.application.CashAcceptorIdentificationListener;
import ru.torteza.application.CashAcceptorStatisticObserver;
import ru.torteza.application.CashAcceptorStatisticThread;
import ru.torteza.application.CashAcceptorStatusObserver;
import ru.torteza.application.CoinAcceptorStatusObserver;
import ru.torteza.application.CommandLauncher;
import ru.torteza.application.CurrentModuleTypeStore;
import ru.torteza.application.DeviceInfoSender;
import ru.torteza.application.ErrorDumpProcessor;
import ru.torteza.application.JammInformer;
import ru.torteza.application.NetworkInterfaceObserver;
import ru.torteza.application.NetworkObserver;
import ru.torteza.application.NetworkStatisticHandler;
import ru.torteza.application.NoPaymentsRebooter;
import ru.torteza.application.PppWatcher;
import ru.torteza.application.PrinterInfoListener;
import ru.torteza.application.PrinterStatusObserver;
import ru.torteza.application.QueueAgent;
import ru.torteza.application.Rebooter;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.SystemUpdateListener;
import ru.torteza.application.UncaughtExceptionListener;
import ru.torteza.application.UpdateChecker;
import ru.torteza.application.VpnObserver;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.application.collection.MoneyCollectionObserver4Connector;
import ru.torteza.application.disk.DiskObserver;
import ru.torteza.application.kkm.RefsKkmControl;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.CashInFactory;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.PrinterQueueFactory;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerFactory;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.scanner.BaseBarcodeScanner;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.module.ups.UPSManager;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.modem.Operator;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.queue.Queue;
import ru.torteza.system.util.AppTimeMarker;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.EventNotifier;
import ru.torteza.system.util.EventNotifierImpl;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;
import ru.torteza.system.util.fraud.FraudQueue;
import ru.torteza.system.util.fraud.FraudQueueAgent;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.update.postproc.Decompressor;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateSystem;

/**
 * Запуск терминала с web-интерфейсом: те же подсистемы, что у TerminalApplication (сервер,
 * очереди, принтер, приемники, наблюдатели), но без Swing-фрейма; экраны ведет браузер через
 * HtmlConnectorApplicationContext.
 */
public class HtmlTerminalApplication implements Application {

    /**
     * Logger named "start" that is used for both startup and shutdown messages.
     */
    private final Logger log = Logger.getLogger("start");
    /**
     * Every worker built in start is collected here and started only after all wiring is done;
     * stop interrupts and joins the same list.
     */
    private final List<Thread> threads = new LinkedList<Thread>();
    /**
     * Built near the end of start, so it is still null if start fails earlier, which is why stop
     * checks it.
     */
    private HtmlConnectorApplicationContext context;
    /**
     * Bill and coin cassette stores, each backed by its own file under data/cash-in/ and shared
     * with the cash manager and the state facade.
     */
    private CashBox cashAcceptorBox;
    private CashBox coinAcceptorBox;
    /**
     * Pool of three threads for periodic tasks, also handed to the web context; stop shuts it
     * down.
     */
    private ScheduledExecutorService scheduler;

    public HtmlTerminalApplication() {
        // With additivity off, log4j sends this logger's messages only to appenders attached to
        // it, not to parent loggers.
        log.setAdditivity(false);
    }

    @Override
    public void start() {
        // Installed before anything else, so any thread started later that throws reaches
        // UncaughtExceptionListener.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionListener());
        try {
            B.logLocale = AppDefaults.getInstance().getLogLocale();
            log.info("Версия ПО                   : " + DaemonVersion.version);
            log.info("Версия Java                 : " + SystemProp.getJavaVersion());
            Decompressor.process(new File(PathUtils.getAppHome()));

            // флаги перезагрузки, в том же порядке битов, что и в TerminalApplication
            String[] flags = {DaemonUtil.EXIT_FLAG_NETWORK_ERROR, DaemonUtil.EXIT_FLAG_COMMAND_REBOOT,
                DaemonUtil.EXIT_FLAG_SOFTWARE_UPDATE, DaemonUtil.EXIT_FLAG_SERVICE_MENU,
                DaemonUtil.EXIT_FLAG_SOFTWARE_UPDATE_EXEC, DaemonUtil.EXIT_FLAG_RPC,
                DaemonUtil.EXIT_FLAG_SCHEDULE_REBOOT, DaemonUtil.EXIT_FLAG_CAUSE_SOFTWARE_FAULT,
                DaemonUtil.EXIT_FLAG_NO_PAYMENTS_TIMEOUT};
            // Bit i of reboot is set when flags[i] is found, so the array order defines the bit
            // layout: network error (index 0) plus command reboot (index 1) gives reboot = 0b11 =
            // 3.
            int reboot = 0;
            for (int i = 0; i < flags.length; i++) {
                if (DaemonUtil.checkAndDeleteExitFlag(flags[i])) {
                    reboot |= 1 << i;
                }
            }

            // Created before the connector because UpdateChecker and NoPaymentsRebooter are
            // scheduled on it below.
            scheduler = Executors.newScheduledThreadPool(3);
            // Ensures the data directories that hold the queue, command store and cash-in files
            // below; a failure is only logged and startup continues.
            try {
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/cash-in/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/network/");
            } catch (Exception e) {
                log.error(e, e);
            }

            Configuration conf = Configuration.getInstance();
            ProcessExecutor executor = new ProcessExecutor();
            // The same executor is given to the OS API here and to CommandLauncher later.
            OsApi.getInstance().setExecutor(executor);
            SequenceManager.getInstance().createManager(conf.getApplicationDir() + File.separator + "sequence");
            Locale.setDefault(conf.getLocale());

            // One command store is shared by QueueAgent and CommandLauncher.
            CommandStore commandStore = new CommandStore(conf.getApplicationDir() + "/data/commands.obj");

            log.info("*** Создаю коннектор **********************************");
            ConnectorConfiguration connectorConfiguration = conf.getDefaultConnectorConfiguration();
            // A connector configuration is mandatory; the ApplicationException reaches the outer
            // catch, which exits with status 1.
            if (connectorConfiguration == null) {
                throw new ApplicationException("Не найдена конфигурация коннектора");
            }
            Queue queue = new Queue(conf.getApplicationDir() + "/data/queue.obj", new AppDiskErrorListener(null));
            // Proxy settings are copied field by field from the configuration into a new
            // ProxyConfiguration for the connector factory.
            ProxyConfiguration proxy = new ProxyConfiguration();
            proxy.setUseProxy(conf.isUseProxy());
            proxy.setProxyHost(conf.getProxyHost());
            proxy.setProxyPort(conf.getProxyPort());
            proxy.setAuthProxy(conf.isAuthProxy());
            proxy.setProxyUser(conf.getProxyUser());
            proxy.setProxyPassword(conf.getProxyPassword());
            ServerInterface serverInterface = ConnectorFactory.createConnector(connectorConfiguration.getType(),
                    connectorConfiguration, proxy, new AppStateWatcherImpl());
            // Wraps the connector and the persistent queue; many of the observers and workers
            // below report through this one instance.
            ClientInterface clientInterface = new ClientInterface(serverInterface, queue, conf.isCashEmulator());

            QueueAgent queueAgent = new QueueAgent(queue, commandStore, serverInterface);
            // The queue-sending thread is left out when the system property asks to skip sending
            // packets.
            if (!SystemProp.isSkipSendPackets()) {
                threads.add(new Thread(queueAgent, "QueueAgentThread"));
            }
            // The fraud queue exists only when fraud.timeout.enable is true; the default false
            // means a missing property leaves it off.
            if (AppDefaults.getInstance().getBooleanProperty("fraud.timeout.enable", false)) {
                FraudQueue fraudQueue = new FraudQueue(conf.getApplicationDir() + "/data/queue-fraud.obj",
                        new AppDiskErrorListener(null));
                threads.add(new Thread(new FraudQueueAgent(fraudQueue, clientInterface), "FraudQueueAgentThread"));
            }

            SystemUpdateListener sul = new SystemUpdateListener(clientInterface);
            serverInterface.addRemoteStatusObserver(sul);
            UpdateHandler uh = new UpdateHandler(sul);
            // The Updater thread is always added and registered through UpdateSystem, even when
            // periodic update checks are skipped below.
            threads.add(new Thread(uh, "Updater"));
            UpdateSystem.setUpdateHandler(uh);
            if (!SystemProp.isSkipUpdate()) {
                UpdateChecker uc = new UpdateChecker(uh);
                serverInterface.addRemoteStatusObserver(uc);
                // The first check runs 60 seconds after start, then every 120 seconds.
                scheduler.scheduleAtFixedRate(uc, 60, 120, TimeUnit.SECONDS);
            }
            serverInterface.addRemoteStatusObserver(new VpnObserver());
            // The first run is after 60 seconds, then every 60 seconds.
            scheduler.scheduleAtFixedRate(new NoPaymentsRebooter(clientInterface), 60, 60, TimeUnit.SECONDS);

            BDPNUpdater bdpnUpdater = new BDPNUpdater(clientInterface);
            threads.add(new Thread(bdpnUpdater, "BDPNUpdater"));
            serverInterface.addRemoteStatusObserver(bdpnUpdater);
            NetworkStatisticHandler nsh = new NetworkStatisticHandler(clientInterface);
            serverInterface.addNetObserver(nsh);
            threads.add(new Thread(nsh, "NetworkStatisticHandler"));
            // Later event reports use this notifier, which sends through clientInterface and logs
            // to this logger.
            EventNotifier.init(new EventNotifierImpl(clientInterface, log), new AppTimeMarker());

            log.info("*** Создаю систему печати *****************************");
            Printer printer;
            DeviceClass printerClass = conf.getPrinterClass();
            // A null printer class gives a stub, FiscalPrinter a fiscal printer on its serial port
            // with KKM options, and IppPrinter a named IPP printer with the printer.ipp.render
            // property; any other class falls through to a POS printer.
            if (printerClass == null) {
                printer = PrinterFactory.createStub();
            } else if (printerClass == DeviceClass.FiscalPrinter) {
                DeviceConfiguration<SerialPort> frCfg = conf.getFiscalPrinterConfiguration();
                printer = PrinterFactory.createFiscalPrinterInstance(frCfg.getDeviceType(), frCfg.getPort(),
                        conf.isFiscalPrinterMode(), conf.getKkmOptions(), new RefsKkmControl());
            } else if (printerClass == DeviceClass.IppPrinter) {
                printer = PrinterFactory.createIppPrinter(conf.getIppPrinterName(), true, conf.getIppPrinterOptions(),
                        AppDefaults.getInstance().getProperty("printer.ipp.render"));
            } else {
                DeviceConfiguration<Port> prnCfg = conf.getPosPrinterConfiguration();
                printer = PrinterFactory.createPosPrinterInstance(prnCfg.getDeviceType(), prnCfg.getPort(),
                        conf.getPosPrinterOptions());
            }
            // A factory that returns null is fatal, and the message names the requested class.
            if (printer == null) {
                throw new ApplicationException("Невозможно создать принтер " + printerClass);
            }
            PrinterQueue printerQueue = PrinterQueueFactory.createPrinterQueue(printer, conf.getPrintHandler());
            printerQueue.addObserver(new PrinterStatusObserver(clientInterface, conf.isUsePaperNearEndSensor()));
            threads.add(new Thread(printerQueue, "PrinterQueueThread"));
            printerQueue.addInfoListener(new PrinterInfoListener(clientInterface));

            // The modem port is passed only when a modem configuration exists; otherwise
            // CommandLauncher gets null.
            threads.add(new Thread(new CommandLauncher(commandStore, clientInterface, printerQueue, executor,
                    conf.getModemConfiguration() == null ? null : (SerialPort) conf.getModemConfiguration().getPort()),
                    "CommandLauncher"));
            threads.add(new Thread(new TimerThread(), "TimerThread"));

            log.info("*** Создаю систему приема наличности ******************");
            // Three cassette files; flowDownCoinBox is used only by the coin collection handler.
            cashAcceptorBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/cash-acceptor.obj", DeviceClass.CashAcceptor);
            coinAcceptorBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/coin-acceptor.obj", DeviceClass.CoinAcceptor);
            CashBox flowDownCoinBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/coin-flowbox.obj", DeviceClass.CoinAcceptor);

            DeviceConfiguration<SerialPort> cashAccCfg = conf.getCashAcceptorConfiguration();
            // The bill acceptor is mandatory: a missing configuration or a null factory result
            // aborts startup through the outer catch.
            if (cashAccCfg == null) {
                throw new ApplicationException("Не найдены настройки купюроприемника");
            }
            Validator cashAcceptor = CashInFactory.createInstance(cashAccCfg.getDeviceType(), cashAccCfg.getPort());
            if (cashAcceptor == null) {
                throw new ApplicationException("Невозможно создать купюроприемник " + cashAccCfg.getDeviceType());
            }
            CashDeviceManager.getInstance().setDefaultCashValidator(cashAcceptor);
            threads.add(new Thread(cashAcceptor, "CashAcceptorThread"));

            MoneyCollectionHandler cashCollectionHandler = new MoneyCollectionHandler(cashAcceptorBox);
            // Coin collection covers both the coin box and the flow-down box.
            MoneyCollectionHandler coinCollectionHandler = new MoneyCollectionHandler(coinAcceptorBox, flowDownCoinBox);
            // снятие кассеты обрабатывает web-интерфейс
            MoneyCollectionObserver4Connector moneyCollectionObserver =
                    new MoneyCollectionObserver4Connector(cashCollectionHandler, coinCollectionHandler);
            // The same observer is also added to the coin acceptor, so one object handles
            // collection events from both devices.
            cashAcceptor.addStatusObserver(moneyCollectionObserver);

            JammInformer jammInformer = new JammInformer(clientInterface);
            cashAcceptor.addStatusObserver(jammInformer);

            StatisticStore statisticStore = new StatisticStore(conf.getApplicationDir() + "/data/cash-in/cash-acceptor-stat.obj", DeviceClass.CashAcceptor);
            final CashAcceptorStatisticObserver statisticObserver = new CashAcceptorStatisticObserver(statisticStore);
            cashAcceptor.addStatisticObserver(statisticObserver);
            threads.add(new Thread(new CashAcceptorStatisticThread(statisticStore, clientInterface), "CashAcceptorStatisticThread"));

            // When the cash manager calls onPermit, a ProgramReject event is recorded in the bill
            // acceptor statistics; statisticObserver is final so this anonymous class can capture
            // it.
            CashManager.setDefaultInstance(new BaseCashManager(cashAcceptorBox, coinAcceptorBox, new BaseCashManager.PermitListener() {
                @Override
                public void onPermit() {
                    statisticObserver.notify(ru.torteza.hardware.device.cashin.validator.statistics.Event.ProgramReject);
                }
            }));
            CashAcceptorStatusObserver cashAcceptorObserver = new CashAcceptorStatusObserver(clientInterface, cashAcceptor);
            threads.add(new Thread(cashAcceptorObserver, "CashAcceptorObserverThread"));
            cashAcceptor.addStatusObserver(new CashAcceptorIdentificationListener(clientInterface, cashAcceptor));
            // The acceptor and its status observer are both registered as cash devices of the
            // default cash manager.
            CashManager.getDefaultInstance().addCashDevice(cashAcceptor);
            CashManager.getDefaultInstance().addCashDevice(cashAcceptorObserver);

            DeviceConfiguration<SerialPort> coinAccCfg = conf.getCoinAcceptorConfiguration();
            // The coin acceptor is optional: with no configuration, or a null factory result, it
            // gets no thread, observers or registration.
            Validator coinAcceptor = coinAccCfg == null ? null
                    : CashInFactory.createInstance(coinAccCfg.getDeviceType(), coinAccCfg.getPort());
            if (coinAcceptor != null) {
                threads.add(new Thread(coinAcceptor, "CoinAcceptorThread"));
                coinAcceptor.addStatusObserver(moneyCollectionObserver);
                coinAcceptor.addStatusObserver(new CoinAcceptorStatusObserver(clientInterface));
                coinAcceptor.addStatusObserver(new CashAcceptorIdentificationListener(clientInterface, coinAcceptor));
                CashManager.getDefaultInstance().addCashDevice(coinAcceptor);
                CashDeviceManager.getInstance().setDefaultCoinValidator(coinAcceptor);
            }

            log.info("*** Создаю систему мониторинга сети *******************");
            // True only when bit 0 (network error) was set: reboot = 5 gives 5 & 1 = 1, so true;
            // reboot = 4 gives false.
            NetworkObserver netObserver = new NetworkObserver((reboot & 1) > 0);
            threads.add(new Thread(netObserver, "NetObserverThread"));
            serverInterface.addNetObserver(netObserver);

            DeviceConfiguration<SerialPort> wdogCfg = conf.getWatchDogConfiguration();
            // With a watchdog configuration the device is built on its port with its settings;
            // otherwise the no-argument factory is used.
            WatchDog watchDog = wdogCfg != null
                    ? WatchDogFactory.createInstance(wdogCfg.getDeviceType(), wdogCfg.getPort(), conf.getWatchDogSettings())
                    : WatchDogFactory.createInstance();
            // A non-null watchdog reports its info to the server and is attached to the network
            // observer.
            if (watchDog != null) {
                clientInterface.send(watchDog.getInfo());
                netObserver.setWatchDog(watchDog);
            }

            DeviceInfoSender dis = new DeviceInfoSender(clientInterface);
            BarcodeScannerType bst = conf.getBarcodeScannerType();
            // A serial scanner is built only when its configuration is present, and only it gets
            // its own thread; a keyboard scanner runs without one.
            if (bst == BarcodeScannerType.Serial && conf.getBarcodeScannerConfiguration() != null) {
                DeviceConfiguration<SerialPort> sp = conf.getBarcodeScannerConfiguration();
                BaseBarcodeScanner bbs = BarcodeScannerFactory.createSerialScanner(sp.getDeviceType(), sp.getPort(),
                        new BarcodeScannerOptions(), dis);
                if (bbs != null) {
                    threads.add(new Thread(bbs, "BarcodeScanner"));
                    BarcodeScanner.setScanner(bbs);
                }
            } else if (bst == BarcodeScannerType.Keyboard) {
                BarcodeScanner.setScanner(BarcodeScannerFactory.createKeyboardScanner(new BarcodeScannerOptions(), dis));
            }
            // Falls back to a stub whenever no scanner is set, including a serial factory
            // returning null or a type that is neither Serial nor Keyboard.
            if (BarcodeScanner.getScanner() == null) {
                BarcodeScanner.setScanner(BarcodeScannerFactory.createScannerStub(null));
            }

            if (conf.isPppUse()) {
                threads.add(new Thread(new PppWatcher(conf.getPppName()), "PppWatcher"));
            } else {
                // Without PPP, a fixed modem state is sent once at startup.
                clientInterface.sendModemState(new ModemState(null, 0, new Operator(1, ""), null, null, null));
            }
            // сведения о модеме для сервисного меню
            UssdChecker4Connector ussdChecker = null;
            // The USSD checker exists only when a modem configuration with a port is present;
            // otherwise the context receives null.
            if (conf.getModemConfiguration() != null && conf.getModemConfiguration().getPort() != null) {
                ussdChecker = new UssdChecker4Connector((SerialPort) conf.getModemConfiguration().getPort());
            }
            threads.add(new Thread(new NetworkInterfaceObserver(clientInterface), "NetworkInterfaceChecker"));

            // Installed globally through StateFacade; its listeners are attached to the fraud,
            // bill acceptor, printer and network sources here and to UPS later.
            BaseFacadeEngine stateFacade = new BaseFacadeEngine(queue, cashAcceptorBox, coinAcceptorBox, clientInterface);
            StateFacade.setEngine(stateFacade);
            CashManager.getDefaultInstance().addFraudListener(stateFacade.getFraudListener());
            cashAcceptor.addStatusObserver(stateFacade.getCashAcceptorListener());
            printerQueue.addObserver(stateFacade.getPrinterListener());
            serverInterface.addRemoteStatusObserver(stateFacade.getNetworkObserver());
            serverInterface.addNetObserver(stateFacade.getNetworkErrorObserver());

            // незавершенная сессия: те же ветки, что и в TerminalApplication
            Keeper kp = Session.getInstance().getCurrentKeeper();
            // Recovery runs only for a non-empty current keeper left from an unfinished session;
            // the branches are checked in order.
            if (kp != null && !kp.getSum().isEmpty()) {
                Pack pack = Session.getInstance().getPack();
                log.info("Обнаружен излишек " + kp);
                PackUtility.printPack("Последние данные", pack);
                // No payment is sent when the payment is already queued and the pack is null or
                // has payback type 1 or 2.
                if (Session.getInstance().isPaymentAddedToQueue() && (pack == null || pack.getPaybackType() == 1 || pack.getPaybackType() == 2)) {
                    log.info("Платеж был помещен в очередь платежей, не генерируем отмененый платеж");
                } else if (Session.getInstance().isPaymentAddedToQueue() && pack != null && pack.getPaybackType() != 0) {
                    PaymentHelper.sendFaultPayment(clientInterface, false);
                } else if (Session.getInstance().isOnlinePaymentStart() && Session.getInstance().getLastPayment() != null) {
                    PaymentHelper.sendFaultOnlinePayment(clientInterface);
                } else if (pack != null && pack.getPaybackType() == 4) {
                    PaymentHelper.preparePackToDefferedPayback();
                    PaymentHelper.sendFaultPayment(clientInterface, true);
                } else {
                    // Any other case, for example an unqueued pack of type 0, adds the keeper sum
                    // to the current Z-report snapshot before sending the fault payment.
                    ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashSum(Session.getInstance().getCurrentKeeper());
                    PaymentHelper.sendFaultPayment(clientInterface, true);
                }
                // Cleared after whichever branch ran, so this recovery does not handle the same
                // keeper sum again.
                Session.getInstance().setCurrentKeeper(null);
            }

            log.info("*** Создаю контекст web-интерфейса ********************");
            // Built last because it needs the cash manager, printer queue, client, jam informer,
            // watchdog, scheduler and USSD checker created above.
            context = new HtmlConnectorApplicationContext(CashManager.getDefaultInstance(), printerQueue, clientInterface,
                    jammInformer, watchDog, scheduler, ussdChecker);
            cashAcceptor.addStatusObserver(context);
            printerQueue.addObserver(context);
            serverInterface.addRemoteStatusObserver(context);
            serverInterface.addNetObserver(context);
            // Collection handlers and the collection observer get back references to the context
            // and its connector; these must be set before the threads start.
            context.setCollectionHandlers(cashCollectionHandler, coinCollectionHandler);
            cashCollectionHandler.setApplicationContext(context);
            coinCollectionHandler.setApplicationContext(context);
            moneyCollectionObserver.setContext(context);
            moneyCollectionObserver.setConnector(context.getConnector());
            // The module type listeners are registered through addModuleTyteListener.
            context.addModuleTyteListener(SafeReboot.getInstance());
            context.addModuleTyteListener(CurrentModuleTypeStore.getInstance());

            // The UPS manager reports to the state facade listener and the context, and runs on
            // its own thread.
            UPSManager upsManager = UPSManager.getInstance();
            upsManager.addListener(stateFacade.getUpsListener());
            upsManager.setContext(context);
            threads.add(new Thread(upsManager, "UPSManager"));

            threads.add(new Thread(new DiskObserver(clientInterface), "DiskObserver"));
            threads.add(new Thread(new Rebooter(stateFacade.getDisplayStateLIstener()), "Rebooter"));
            threads.add(new Thread(new ErrorDumpProcessor(clientInterface), "ErrorDumpProcessor"));

            log.info("*** Запускаю потоки ***********************************");
            // Threads start in the order they were added, after all observer registrations above.
            for (Thread t : threads) {
                log.info("Запускаю: " + t.getName());
                t.start();
            }
            // The web context starts only after all worker threads are running.
            context.start();

            // 0x40 is 1 << 6, the bit for the schedule-reboot flag; when it is set, no Start event
            // is sent. Otherwise the cause key is "start." plus reboot in hex, for example reboot
            // = 3 gives "start.3" and no flags give "start.0".
            if ((reboot & 0x40) == 0) {
                clientInterface.sendEvent(new Event(EventType.Start, "cause=" + AppB.get("start." + Integer.toHexString(reboot))));
            }
            // An Exception stored under _update_exception is reported to the server as an
            // UpdateFault event with its message.
            Object obj = DaemonUtil.readObject("_update_exception", true);
            if (obj instanceof Exception) {
                clientInterface.sendEvent(new Event(EventType.UpdateFault, ((Exception) obj).getMessage()));
            }
            log.info("************* Запуск выполнен успешно *************");
            // Runs after the success message in its own try, so a failure is only logged and
            // startup is not aborted.
            try {
                FederalNumberValidator.getInstance();
            } catch (Exception e) {
                log.error(e);
            }
        } catch (Throwable ex) {
            // Any failure, including the ApplicationExceptions for missing devices or
            // configuration, ends the process with status 1.
            log.error(ex, ex);
            System.exit(1);
        }
    }

    @Override
    public void stop() {
        // stop can run after a failed or partial start, so context and scheduler are checked for
        // null, and threads may hold only some workers.
        if (context != null) {
            context.stop();
        }
        // All threads are interrupted first and joined afterwards, so they can wind down at the
        // same time.
        for (Thread t : threads) {
            t.interrupt();
        }
        for (Thread t : threads) {
            try {
                // join has no timeout, so stop moves on only after each thread ends; an exception
                // here is logged and the loop continues.
                t.join();
            } catch (Exception ex) {
                log.error("Ошибка при завершение потока " + t.getName() + ", " + ex.getMessage());
            }
        }
        if (scheduler != null) {
            // shutdownNow also cancels the periodic update and rebooter tasks.
            scheduler.shutdownNow();
        }
        log.info("Останов приложения");
        // без окна процесс держат только служебные потоки (таймер сессий коннектора)
        System.exit(0);
    }
}
