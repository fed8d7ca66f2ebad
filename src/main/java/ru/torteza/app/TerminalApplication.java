/*
 * Boots and shuts down the payment terminal. start() first reads the reboot-cause flags and
 * applies overrides from update.properties. It then builds, in a fixed order, the server
 * connector, payment queues, printer, bill and coin acceptors, watchdog, scanner, hopper, card
 * modules and the main Swing frame. Most background workers are only added to the threads list
 * during setup and are all started together near the end, after the application context exists;
 * periodic jobs run on a three-thread scheduled executor and a cron scheduler instead. stop()
 * interrupts and joins that same list before exiting the process, and closeFiles() closes the two
 * cash boxes that start() creates.
 */
package ru.torteza.app;

import i18n.B;

import it.sauronsoftware.cron4j.Scheduler;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.UIManager;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.CardReaderConfiguration;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.ConfigurationException;
import ru.torteza.app.configuration.ConfigurationSN;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.app.configuration.PresentConfiguration;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.diagnostic.SimpleProblemNotifier;
import ru.torteza.app.messages.AppB;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.AppStateWatcherImpl;
import ru.torteza.app.state.BaseFacadeEngine;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.timer.GuiControl;
import ru.torteza.app.timer.TimerThread;
import ru.torteza.application.AppDiskErrorListener;
import ru.torteza.application.AppHopperStateListener;
import ru.torteza.application.BDPNUpdater;
import ru.torteza.application.BannerUpdater;
import ru.torteza.application.CardEmergencyEventListener;
import ru.torteza.application.CashAcceptorIdentificationListener;
import ru.torteza.application.CashAcceptorStatisticObserver;
import ru.torteza.application.CashAcceptorStatisticThread;
import ru.torteza.application.CashAcceptorStatusObserver;
import ru.torteza.application.ClickChecker;
import ru.torteza.application.CoffeeMachineSwitchModeListener;
import ru.torteza.application.CoinAcceptorStatusObserver;
import ru.torteza.application.CommandLauncher;
import ru.torteza.application.DeviceInfoHandlingSender;
import ru.torteza.application.DeviceInfoSender;
import ru.torteza.application.DispenserStatusListener;
import ru.torteza.application.ECardSender;
import ru.torteza.application.ErrorDumpProcessor;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.application.HopperThrowDownThread;
import ru.torteza.application.JammInformer;
import ru.torteza.application.KkmErrorListener;
import ru.torteza.application.NetworkAddressManager;
import ru.torteza.application.NetworkInterfaceObserver;
import ru.torteza.application.NetworkObserver;
import ru.torteza.application.NetworkStatisticHandler;
import ru.torteza.application.NoPaymentsRebooter;
import ru.torteza.application.OpenFilesWatcher;
import ru.torteza.application.PppWatcher;
import ru.torteza.application.PrinterInfoListener;
import ru.torteza.application.PrinterStatusObserver;
import ru.torteza.application.QueueAgent;
import ru.torteza.application.Rebooter;
import ru.torteza.application.SimplePayoutManager;
import ru.torteza.application.SystemUpdateListener;
import ru.torteza.application.UncaughtExceptionListener;
import ru.torteza.application.UpdateChecker;
import ru.torteza.application.UssdChecker;
import ru.torteza.application.VpnObserver;
import ru.torteza.application.ZReportServiceObserver;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.application.collection.MoneyCollectionObserver;
import ru.torteza.application.disk.DiskObserver;
import ru.torteza.application.kkm.RefsKkmControl;
import ru.torteza.application.statistic.adv.AdvStatisticEnviromentListener;
import ru.torteza.application.statistic.adv.AdvStatisticStore;
import ru.torteza.application.statistic.adv.AdvStatisticThread;
import ru.torteza.application.system.PcInfoCollector;
import ru.torteza.application.system.RfRunnable;
import ru.torteza.application.tmm.Tmm;
import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.acceptor.DriverControl;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.command.CommandStore;
import ru.torteza.date.DateStore;
import ru.torteza.ecard.TransportModule;
import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.component.BaseFrame;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.CashInFactory;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperFactory;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.hardware.device.present.Factory;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.PrinterQueueFactory;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerFactory;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.scanner.BaseBarcodeScanner;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hardware.keyboard.StandartKeyboard;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderDriver;
import ru.torteza.hdw.dev.crd.CardReaderFactory;
import ru.torteza.hdw.dev.crd.CardReaderOptions;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.hdw.dev.keyboard.VoidExtKeyboard;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.DynamicTimeoutManager;
import ru.torteza.module.PackUtility;
import ru.torteza.module.TimeoutManager;
import ru.torteza.module.card.CardModuleConfigurator;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.proxy.CardModuleEventsProxy;
import ru.torteza.module.entry.CardBackManager;
import ru.torteza.module.entry.ChangeCancelManager;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.admin.AdminInputModule;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.module.input.hopper.CoinHopperInputModule;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.module.input.ntscoffee.CoffeeMachineStatisticSender;
import ru.torteza.module.input.ntscoffee.CoffeeMachineUtil;
import ru.torteza.module.input.ntscoffee.EntryCashManagerSwitcher;
import ru.torteza.module.input.ntssnack.SnackMachineStatisticSender;
import ru.torteza.module.input.ntssnack.SnackMachineUtil;
import ru.torteza.module.input.runner.RunnerModule;
import ru.torteza.module.ups.UPSManager;
import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.modem.Operator;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.queue.Queue;
import ru.torteza.statistic.PromoStatisticStore;
import ru.torteza.system.util.AppTimeMarker;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.EventNotifier;
import ru.torteza.system.util.EventNotifierImpl;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.NoMessageListenerImpl;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.PreloaderTask;
import ru.torteza.system.util.ProcessExecutor;
import ru.torteza.system.util.fraud.FraudQueue;
import ru.torteza.system.util.fraud.FraudQueueAgent;
import ru.torteza.system.util.hwd.SerialExtractorApi;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.update.postproc.Decompressor;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateSystem;

/**
 * start() assigns almost every field, so stop() and closeFiles() act on what start() managed to
 * build before they were called.
 */
public class TerminalApplication implements Application
{
    /**
     * Boot log. The constructor turns off additivity, so these lines reach only appenders attached
     * to the "start" logger itself and are not forwarded to the root logger.
     */
    private final Logger log        = Logger.getLogger("start");

    private Printer                printer;
    private PrinterQueue           printerQueue;
    private Thread                 printerQueueThread;
    private PrinterStatusObserver  printerStatusObserver;

    private Validator cashAcceptor;
    private Thread                 cashAcceptorThread;
    private CashBox                cashAcceptorBox;
    private CashAcceptorStatusObserver cashAcceptorObserver;
    private Thread                 cashAcceptorObserverThread;

    private Validator coinAcceptor;
    private Thread                 coinAcceptorThread;
    private CashBox                coinAcceptorBox;
    private CashBox                flowDownCoinBox;

    private WatchDog               watchDog;

    private NetworkObserver        netObserver;
    private Thread                 netObserverThread;

    private JammInformer           jammInformer;

    /**
     * Every worker thread created in start() is collected here, in the order of creation. They are
     * started only by the loop near the end of start(), and stop() interrupts and joins them in
     * the same order, so a thread added after that loop would never run.
     */
    private final List<Thread>     threads;

    private ApplicationContext     context;

    private BaseFrame              frame;
    private ServerInterface        serverInterface;
    private ClientInterface        clientInterface;

    private Queue                  queue;
    private QueueAgent             queueAgent;
    private FraudQueue             fraudQueue;
    private FraudQueueAgent        fraudQueueAgent;
    private BannerUpdater          bannerUpdater;
    private FrameMaximizer         frameMaximizer;

    private ProcessExecutor        executor;

    /**
     * start() only reads this list, sending each event right after the Start event; the
     * constructor leaves it empty.
     */
    private final List<Event>      updateEvents;

    /**
     * One pool of three threads carries every periodic job scheduled in start() and is also handed
     * to the application context; when more than three jobs are due at once, the extra ones wait
     * for a free thread.
     */
    private ScheduledExecutorService scheduler;
    /**
     * cron4j scheduler used only for the bank-card close-day jobs; it is started only when the
     * card module supplies a close-day schedule.
     */
    private Scheduler                   cronScheduler;

    private CommandLauncher        commandLauncher;

    private PppWatcher pppWatcher;

    public TerminalApplication()
    {
        // Only the logger and the two lists are set up here; devices, stores and threads are all
        // created in start().
        log.setAdditivity(false);
        this.threads = new LinkedList<Thread>();
        this.updateEvents = new LinkedList<Event>();
    }

    /**
     * Runs the whole boot sequence on the calling thread. A failure in the setup body ends the
     * process with exit code 1, while a failure in the final launch step goes through stop() and
     * exits with 0. A missing connector, cash acceptor or POS/fiscal printer setting throws
     * ApplicationException and so also ends with 1. Most optional devices that fail are logged and
     * skipped.
     */
    public void start()
    {
        UncaughtExceptionListener exceptionListener = new UncaughtExceptionListener();
        // Installed before any thread is created below, so exceptions escaping threads that have
        // no handler of their own reach this listener.
        Thread.setDefaultUncaughtExceptionHandler(exceptionListener);
        
        try
        {
            // The time zone is changed only when the reference point has a zone and
            // timezone.update.enable is true; any Throwable, including from ReferenceManager, is
            // logged and startup goes on with the current zone.
            if (ReferenceManager.getInstance().getPoint() != null
                && ReferenceManager.getInstance().getPoint().getTimeZone() != null
                && AppDefaults.getInstance()
                        .getBooleanProperty("timezone.update.enable", false))
            {
                log.info(ReferenceManager.getInstance().getPoint()
                        .getTimeZone());
                // The OS call receives a whole-hour offset: the raw offset in milliseconds divided
                // by 3,600,000 with integer division. For example, +3:00 gives 10,800,000 /
                // 3,600,000 = 3, and +5:30 (19,800,000 ms) gives 5. getRawOffset excludes daylight
                // saving.
                log.info("Результат установки часового пояса: " + OsApi.getInstance()
                        .setTimeZone(TimeZone.getTimeZone(
                        ReferenceManager.getInstance().getPoint()
                                .getTimeZone()).getRawOffset()
                                / (60 * 60 * 1000)));
                // The JVM default is set to the full zone id, so Java-side date handling uses the
                // zone's complete rules rather than the whole-hour number passed to the OS.
                TimeZone.setDefault(TimeZone.getTimeZone(ReferenceManager
                        .getInstance().getPoint().getTimeZone()));
            }
        }
        catch (Throwable e)
        {
            log.error(e, e);
        }

        
        // The static log locale on B is set before the first B.log call below; the application
        // locale set later through Locale.setDefault is a separate setting.
        B.logLocale = AppDefaults.getInstance().getLogLocale();
        log.info("Log locale: " + B.logLocale);
        log.info("System locale: " + Locale.getDefault());

        log.info("Версия ПО                   : " + DaemonVersion.version);
        log.info("Версия Java                 : " + SystemProp.getJavaVersion());
        log.info("Версия OS                   : " + SystemProp.getOSName() + " " + SystemProp.getOSVersion() + " " + SystemProp.getOSArch());
        log.info(B.log("split"));
        
        // Called with the application home before Configuration and the data stores under data/
        // are first touched further down.
        Decompressor.process(new File(PathUtils.getAppHome()));

        log.info(B.log("split"));

        try
        {
          log.info("Информация о мониторах");
          // Diagnostics only: monitor details are logged, and any exception simply ends the
          // listing without affecting the rest of startup.
          GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
          log.info("max window bounds: " + ge.getMaximumWindowBounds());
          log.info("default screen device: " + ge.getDefaultScreenDevice().getIDstring());
          GraphicsDevice[] gs = ge.getScreenDevices();
          log.info("Всего установлено мониторов: " + gs.length);
          for (int j = 0; j < gs.length; j++) 
          { 
            log.info("  Информация о мониторе " + j);
            GraphicsDevice gd = gs[j];
            log.info("    id: " + gd.getIDstring());
            // Accelerated memory is reported in bytes and shown in whole megabytes, for example
            // 268,435,456 / 1024 / 1024 = 256. A negative "unknown" value shows as 0 or below.
            log.info("    memory available, Mb: " + (gd.getAvailableAcceleratedMemory() / 1024 / 1024));
            log.info("    bounds: " + gd.getDefaultConfiguration().getBounds());
            DisplayMode dm = gd.getDisplayMode();
            // getDisplayMode can return null for a device; in that case only the "Not avaliable"
            // line is logged for that monitor.
            if (dm != null) {
              log.info("  Current display mode");
              log.info("    depth: " + dm.getBitDepth());
              log.info("    refresh rate: " + dm.getRefreshRate());
            }
            else
              log.info("Not avaliable");

          }
        }
        catch (Exception ex) {
          log.error(ex, ex);
        }
        
        
        log.info(B.log("split"));

        String hddSerial = null;
        // Any Throwable from the serial extractor is swallowed, so a machine whose hardware
        // identifiers cannot be read still boots; the serial and processor name are only logged.
        try {
            hddSerial = SerialExtractorApi.getInstance().getHddSerial();
            log.info("Серийный номер HDD: " + hddSerial);
            log.info("Модель процессора : "
                    + SerialExtractorApi.getInstance().getProcessorName());
        } catch (Throwable e) {

        }

        log.info("--- Флаги перезагрузки ----------------------------");
        // Each exit flag found sets one bit: NETWORK_ERROR 1, COMMAND_REBOOT 2, SOFTWARE_UPDATE 4,
        // SERVICE_MENU 8, SOFTWARE_UPDATE_EXEC 0x10, RPC 0x20, SCHEDULE_REBOOT 0x40,
        // CAUSE_SOFTWARE_FAULT 0x80, NO_PAYMENTS_TIMEOUT 0x100. OR is used, so several causes can
        // combine.
        int reboot = 0;
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_NETWORK_ERROR))
        {
            log.info("Перезагрузка выполнена из-за отсутствия связи");
            reboot |= 1;
        }
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_COMMAND_REBOOT))
        {
            log.info("Перезагрузка выполнена по комманде с сервера");
            reboot |= 2;
        }
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_SOFTWARE_UPDATE))
        {
            log.info("Перезагрузка выполнена из-за обновления ПО");
            reboot |= 4;
        }
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_SERVICE_MENU))
        {
            log.info("Перезагрузка выполнена из сервисного меню");
            reboot |= 8;
        }
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_SOFTWARE_UPDATE_EXEC))
        {
            log.info("Обновление ПО выполнено успешно");
            reboot |= 0x10;
        }
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_RPC))
        {
            log.info("Перезагрузка выполнена из-за ошибки службы RPC");
            reboot |= 0x20;
        }
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_SCHEDULE_REBOOT))
        {
            log.info("Перезагрузка была запланирована");
            reboot |= 0x40;
        }
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_CAUSE_SOFTWARE_FAULT))
        {
            log.info("Перезагрузка была из-за падния ПО");
            reboot |= 0x80;
        }
        if (DaemonUtil.checkAndDeleteExitFlag(DaemonUtil.EXIT_FLAG_NO_PAYMENTS_TIMEOUT))
        {
            log.info("Перезагрузка была из-за падния ПО");
            reboot |= 0x100;
        }

        // Example: a scheduled reboot after a lost connection gives reboot = 0x41. Bit 1 later
        // reaches NetworkObserver, and bit 0x40 suppresses the Start event at the end of start().
        log.info("--- Флаги перезагрузки прочитаны ------------------");

        // The cron scheduler is only created here; it is started in the card-module block, and
        // only when a close-day schedule exists.
        cronScheduler = new Scheduler();
        // Jobs are added to this pool as the relevant features are found enabled below; it is
        // never shut down in this class.
        scheduler = Executors.newScheduledThreadPool(3);

        try
        {
            // Directory creation failures are logged here. Stores opened below in these
            // directories would then fail on their own.
            try
            {
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/cash-in/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/network/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/dispenser/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/dispenser/bill/");
            }
            catch (Exception e)
            {
                log.error(e, e);
            }

            // Start of the measured boot time: the seconds reported as app.st in the Start event
            // count from here, not from the top of start().
            long begin = System.currentTimeMillis();

            Configuration conf = Configuration.getInstance();

            // обрабатываем возможную подмену параметров в update.properties
            ConnectorConfiguration conn = conf.getDefaultConnectorConfiguration();
            // update.properties may override the default connector's server host, HTTP and HTTPS
            // ports and timeout, plus the printer's layout options. Without a default connector
            // the file is not read at all.
            if (conn != null)
            {
                Properties p = new Properties();
                try
                {

                    boolean needUpdate = false;
                    // A missing or unreadable file raises IOException, which the empty catch at
                    // the end of this block absorbs: nothing is changed and neither "update"
                    // message is logged.
                    try (FileInputStream in = new FileInputStream(PathUtils.getAppHome()
                            + File.separator + "resources" + File.separator
                            + "update.properties"))
                    {
                        p.load(in);
                    }
                    log.info("Файл обновления конфигурации прочитан");

                    String host = p.getProperty("server.host");
                    // Each override is applied only when it is present, non-empty and different
                    // from the stored value, so re-reading an unchanged file leaves needUpdate
                    // false and the configuration is not written.
                    if (host != null && !host.isEmpty()
                            && !host.equals(conn.getParams().get("server")))
                    {
                        log.info("Меняю старый адрес сервера: "
                                + conn.getParams().get("server")
                                + " на новый " + host);
                        conn.getParams().put("server", host);
                        needUpdate = true;
                    }

                    // http-порт
                    String httpPort = p.getProperty("server.http-port");
                    if (httpPort != null && !httpPort.isEmpty()
                            && !httpPort.equals(conn.getParams().get("http-port")))
                    {
                        log.info("Меняю старый http-порт сервера: "
                                + conn.getParams().get("http-port")
                                + " на новый " + httpPort);
                        conn.getParams().put("http-port", httpPort);
                        needUpdate = true;
                    }

                    // https-порт
                    String httpsPort = p.getProperty("server.https-port");
                    // server.https-port is stored under the connector parameter "port", while
                    // server.http-port goes to "http-port".
                    if (httpsPort != null && !httpsPort.isEmpty()
                            && !httpsPort.equals(conn.getParams().get("port")))
                    {
                        log.info("Меняю старый https-порт сервера: "
                                + conn.getParams().get("port")
                                + " на новый " + httpsPort);
                        conn.getParams().put("port", httpsPort);
                        needUpdate = true;
                    }

                    // таймаут соединения
                    String timeout = p.getProperty("connection.timeout");
                    if (timeout != null && !timeout.isEmpty()
                            && !timeout.equals(conn.getParams().get("timeout")))
                    {
                        log.info("Меняю таймаут соединения: "
                                + conn.getParams().get("timeout")
                                + " на новый " + timeout);
                        conn.getParams().put("timeout", timeout);
                        needUpdate = true;
                    }

                    // параметры печати принтера
                    DeviceClass printerClass = conf.getPrinterClass();
                    // Print keys are named after the printer's driver name, e.g. a POS driver
                    // named X is looked up as print.X.width, print.X.scroll, print.X.left and
                    // print.X.disp.
                    if (printerClass!=null) {
                        String deviceName = null;
                        switch (printerClass) {
                            case PosPrinter:
                                deviceName = conf.getPosPrinterConfiguration().getDeviceType().getName();
                                break;
                            case FiscalPrinter:
                                deviceName = conf.getFiscalPrinterConfiguration().getDeviceType().getName();
                                break;
                        }
                        Integer w = null;
                        Integer scroll = null;
                        Integer left = null;
                        Integer disp = null;
                        String printWidth = p.getProperty("print." + deviceName + ".width");
                        // A value counts only if it is one to five digits with no surrounding
                        // spaces: "576" gives 576, while " 576" or "-1" fail the pattern and are
                        // ignored. Five digits stay well inside the int range.
                        if (printWidth!=null && !printWidth.trim().isEmpty() && printWidth.matches("^\\d{1,5}$"))
                            w = Integer.parseInt(printWidth.trim());
                            
                        String printScroll = p.getProperty("print." + deviceName + ".scroll");
                        if (printScroll!=null && !printScroll.trim().isEmpty() && printScroll.matches("^\\d{1,5}$"))
                            scroll = Integer.parseInt(printScroll.trim());

                        String printLeft = p.getProperty("print." + deviceName + ".left");
                        if (printLeft!=null && !printLeft.trim().isEmpty() && printLeft.matches("^\\d{1,5}$"))
                            left = Integer.parseInt(printLeft.trim());

                        String printDisp = p.getProperty("print." + deviceName + ".disp");
                        if (printDisp!=null && !printDisp.trim().isEmpty() && printDisp.matches("^\\d{1,5}$"))
                            disp = Integer.parseInt(printDisp.trim());

                        // Nothing is compared unless at least one key parsed. POS printers take
                        // all four values; fiscal printers take only width and scroll, so left and
                        // disp are read but not applied for them.
                        if (w!=null || scroll!=null || left!=null || disp!=null) {
                            switch (printerClass) {
                                case PosPrinter:
                                    if (w!=null && !w.equals(conf.getPosPrinterOptions().getWidth())) {
                                        conf.getPosPrinterOptions().setWidth(w);
                                        needUpdate = true;
                                    }
                                    if (scroll!=null && !scroll.equals(conf.getPosPrinterOptions().getScroll())) {
                                        conf.getPosPrinterOptions().setScroll(scroll);
                                        needUpdate = true;
                                    }
                                    if (left!=null && !left.equals(conf.getPosPrinterOptions().getLeftMargin())) {
                                        conf.getPosPrinterOptions().setLeftMargin(left);
                                        needUpdate = true;
                                    }
                                    if (disp!=null && !disp.equals(conf.getPosPrinterOptions().getDispense())) {
                                        conf.getPosPrinterOptions().setDispense(disp);
                                        needUpdate = true;
                                    }
                                    break;
                                case FiscalPrinter:
                                    if (w!=null && !w.equals(conf.getKkmOptions().getWidth())) {
                                        conf.getKkmOptions().setWidth(w);
                                        needUpdate = true;
                                    }
                                    if (scroll!=null && !scroll.equals(conf.getKkmOptions().getScroll())) {
                                        conf.getKkmOptions().setScroll(scroll);
                                        needUpdate = true;
                                    }
                                    break;



                            }
                        }


                    }

                    // The in-memory changes above are already in effect for this run.
                    // updateConfiguration is called only when something changed, and a
                    // ConfigurationException from it is logged without stopping startup.
                    if (needUpdate)
                    {
                        log.info("Обновляю конфигурацию");
                        try
                        {
                            conf.updateConfiguration();
                            log.info("Конфигурация успешно обновлена");
                        }
                        catch (ConfigurationException ex)
                        {
                            log.error("Ошибка при обновлении конфигурации", ex);
                        }

                    }
                    else
                    {
                        log.info("Обновление конфигурации не требуется");
                    }

                }
                catch (IOException e)
                {
                }

            }

            log.info("Запускаю приложение");

            // The configured screen size is the default. Only with exactly two monitors is it
            // replaced by one monitor's bounds; with one monitor, or three or more, the configured
            // size stays.
            ScreenUtil.setScreenSize(conf.getScreenSize());

            // устанавливаем размер экрана
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            if (gs.length == 2)
            {
                // With bindToDisplay00, the monitor whose bounds start at 0,0 is chosen: gs[1] if
                // it sits at the origin, otherwise gs[0]. For example, gs[0] at (1920,0) and gs[1]
                // at (0,0) selects gs[1].
                if (SystemProp.isBindToDisplay00()) {
                    GraphicsDevice gd = gs[0];
                    Rectangle rec = gs[1].getDefaultConfiguration().getBounds();
                    // ищем монитор с координатами 0x0
                    if (rec.x == 0 && rec.y == 0)
                    {
                        gd = gs[1];
                    }
                    ScreenUtil.setScreenSize(gd.getDefaultConfiguration().getBounds());
                }
                else
                {
                    ScreenUtil.setScreenSize(gs[0].getDefaultConfiguration().getBounds());
                }
            }
            log.info("Разрешение экрана: " + ScreenUtil.getScreenSize());

            // The warm-up runs on its own thread in parallel with the rest of startup. It is not
            // added to threads, so stop() neither interrupts nor waits for it.
            Thread tmp = new Thread(new ImagePreLoader(), "ImagePreLoader");
            tmp.start();

            executor = new ProcessExecutor();
            // The same executor instance is given to OsApi here and to CommandLauncher later, so
            // both run external processes through it.
            OsApi.getInstance().setExecutor(executor);

            SequenceManager.getInstance().createManager(conf.getApplicationDir() + File.separator + "sequence");

            Locale loc = conf.getLocale();
            log.info("Устанавливаю локаль приложения: " + loc);
            // From here Locale.getDefault() returns the configured locale; the "System locale"
            // logged earlier was the value before this change.
            Locale.setDefault(loc);

            log.info("Инициализирую медиа плейер");
            MediaPlayer.getInstance().setDirectory(PathUtils.getAppHome() + "/sound/");

            log.info("*** Информация по точке *******************************");

            try
            {
                // Only for the log: a ReferenceException skips the dealer and point lines and
                // startup continues.
                log.info("Дилер: " + ReferenceManager.getInstance().getDealer());
                log.info("Точка: " + ReferenceManager.getInstance().getPoint());
            }
            catch (ReferenceException e)
            {
            }

            /**
             * Хранилище команд с сервера
             */
            log.info("*** Создаю хранителя комманд сервера ******************");
            // Persisted in data/commands.obj; this one store is passed to both QueueAgent and
            // CommandLauncher below.
            CommandStore commandStore = new CommandStore(conf.getApplicationDir() + "/data/commands.obj");

            /**
             * Статистика рекламы
             */
            log.info("*** Создаю хранителя статистики ******************");
            // Called for its side effect of creating the singleton bound to data/promo.obj; the
            // returned instance is not kept here.
            PromoStatisticStore.getInstance(conf.getApplicationDir() + "/data/promo.obj");

            log.info("*** Создаю коннектор **********************************");
            ConnectorConfiguration connectorConfiguration = conf.getDefaultConnectorConfiguration();
            if (connectorConfiguration == null)
            {
                // A missing connector configuration is fatal: the exception reaches the outer
                // catch and the process exits with code 1.
                throw new ApplicationException("Не найдена конфигурация коннектора");
            }

            log.info("Создаю очередь платежей");
            // Payment queue persisted in data/queue.obj. The same instance is shared by
            // ClientInterface, QueueAgent, RfRunnable and BaseFacadeEngine.
            queue = new Queue(conf.getApplicationDir() + "/data/queue.obj", new AppDiskErrorListener(null));

            log.info("Send system info");
            SystemInfo pcInfo = PcInfoCollector.getPcInfo();
            // The PC info may be null, in which case null is stored on the queue. Serials are
            // copied only when the store has numbers, and each one only if present, so the others
            // keep the collector's values.
            if (pcInfo!=null) {
                pcInfo.setSkinVersion(ComponentFactory.getInstance().getSkinCode());
                SerialNumbersStore store = ConfigurationSN.getInstance().getStore();
                if (store.getNumbers()!=null) {
                    if (store.getSerial(SerialNumbersStore.Type.FIRST_MONITOR)!=null)
                        pcInfo.setDisplay1Serial(store.getSerial(SerialNumbersStore.Type.FIRST_MONITOR));
                    if (store.getSerial(SerialNumbersStore.Type.SECOND_MONITOR)!=null)
                        pcInfo.setDisplay2Serial(store.getSerial(SerialNumbersStore.Type.SECOND_MONITOR));
                    if (store.getSerial(SerialNumbersStore.Type.TERMINAL)!=null)
                        pcInfo.setInvNumber(store.getSerial(SerialNumbersStore.Type.TERMINAL));
                }
            }
            queue.setSystemInfo(pcInfo);

            log.info("Создаю сервер-коннектор");
            ProxyConfiguration proxy = new ProxyConfiguration();
            proxy.setUseProxy(conf.isUseProxy());
            proxy.setProxyHost(conf.getProxyHost());
            proxy.setProxyPort(conf.getProxyPort());
            proxy.setAuthProxy(conf.isAuthProxy());
            proxy.setProxyUser(conf.getProxyUser());
            proxy.setProxyPassword(conf.getProxyPassword());
            log.info("Параметры proxy="+proxy);
            // The connector type is taken from the connector configuration; proxy settings are
            // copied field by field from Configuration into ProxyConfiguration first.
            serverInterface = ConnectorFactory.createConnector(connectorConfiguration.getType(), connectorConfiguration, proxy, new AppStateWatcherImpl());

            log.info("Создаю клиент-коннектор");
            // Devices and observers below report to the server through this client, which wraps
            // the server connector and the payment queue.
            clientInterface = new ClientInterface(serverInterface, queue, conf.isCashEmulator());

            log.info("Создаю отсыльщика пакетов");
            queueAgent = new QueueAgent(queue, commandStore, serverInterface);
            // QueueAgent is always created, because the admin module may attach a listener to it
            // later, but its thread is registered only when packet sending is not disabled.
            if (SystemProp.isSkipSendPackets())
            {
                log.info("Отсылка пакетов отключена");
            }
            else
            {
                Thread queueAgentThread = new Thread(queueAgent, "QueueAgentThread");
                threads.add(queueAgentThread);
            }

            // очередь fraud-платежей
            if (AppDefaults.getInstance().getBooleanProperty("fraud.timeout.enable", false))
            {
                fraudQueue = new FraudQueue(conf.getApplicationDir()
                        + "/data/queue-fraud.obj", new AppDiskErrorListener(null));
                fraudQueueAgent = new FraudQueueAgent(fraudQueue, clientInterface);
                Thread fraudQueueAgentThread = new Thread(fraudQueueAgent, "FraudQueueAgentThread");
                threads.add(fraudQueueAgentThread);
            }

            // подписка на обновления
            SystemUpdateListener sul = new SystemUpdateListener(this.clientInterface);
            serverInterface.addRemoteStatusObserver(sul);

            // Обработка обновления
            UpdateHandler uh = new UpdateHandler(sul);
            // The updater thread and UpdateSystem's handler are set even when update checks are
            // disabled; the skip flag only stops UpdateChecker from being scheduled.
            threads.add(new Thread(uh, "Updater"));
            UpdateSystem.setUpdateHandler(uh);
            if (SystemProp.isSkipUpdate())
            {
                log.info("Update system disabled");
            }
            else
            {
                // проверка на наличие обновлений
                UpdateChecker uc = new UpdateChecker(uh);
                serverInterface.addRemoteStatusObserver(uc);
                // The first check runs 60 seconds after start, then every 120 seconds; the checker
                // also observes remote status through the connector.
                this.scheduler.scheduleAtFixedRate(uc, 60, 120,
                        TimeUnit.SECONDS);
            }

            // наблюдатель за VPN
            serverInterface.addRemoteStatusObserver(new VpnObserver());

            if (AppDefaults.getInstance().getBooleanProperty(
                    "Module.ecard.sender.enable", false))
            {
                ECardSender s = new ECardSender();
                // The interval is in minutes, defaulting to 24 * 60 = 1440, i.e. once a day; the
                // first run is 5 minutes after start.
                Integer timeout = AppDefaults.getInstance().getIntegerValue(
                        "Module.ecard.sender.timeout", 24 * 60);
                this.scheduler.scheduleAtFixedRate(s, 5, timeout.intValue(),
                        TimeUnit.MINUTES);
            }

            NoPaymentsRebooter npr = new NoPaymentsRebooter(this.clientInterface);
            // Runs every 60 seconds starting one minute after start, on the shared pool.
            this.scheduler.scheduleAtFixedRate(npr, 60, 60, TimeUnit.SECONDS);

            // менеджер адресов
            if (SystemProp.isNetworkAddrManagerEnable()) {
                log.info("Менеджер сетевых адресов включен. Выполняется раз в 5 мин");
                NetworkAddressManager nam = new NetworkAddressManager(serverInterface);
                // The first run is after 1 minute, then every 5 minutes.
                this.scheduler.scheduleAtFixedRate(nam, 1, 5, TimeUnit.MINUTES);
            }

            // контроль открытых файлов
            if (OpenFilesWatcher.isSupported()) {                
                  // Scheduled every minute where supported. Separately, a second OpenFilesWatcher
                  // is registered as a thread further down when OsDetector.current() returns 1.
                  this.scheduler.scheduleAtFixedRate(new OpenFilesWatcher(), 1, 1, TimeUnit.MINUTES);
            }

            // RfRunnable каждые 4 часа
            this.scheduler.scheduleAtFixedRate(new RfRunnable(this.queue), 1, 240, TimeUnit.MINUTES);

            // Обработчик рекламы
            log.info("Создаю загрузчика баннеров");
            // The banner updater runs on its own thread and is registered with the connector both
            // as a banner observer and as a remote-status observer.
            bannerUpdater = new BannerUpdater(clientInterface);
            threads.add(new Thread(bannerUpdater, "BannerUpdater"));
            serverInterface.addBannerObserver(bannerUpdater);
            serverInterface.addRemoteStatusObserver(bannerUpdater);

            // BDPN
            BDPNUpdater bdpnUpdater = new BDPNUpdater(clientInterface);
            threads.add(new Thread(bdpnUpdater, "BDPNUpdater"));
            serverInterface.addRemoteStatusObserver(bdpnUpdater);

            // Статистики сети
            NetworkStatisticHandler nsh = new NetworkStatisticHandler(this.clientInterface);
            this.serverInterface.addNetObserver(nsh);
            threads.add(new Thread(nsh, "NetworkStatisticHandler"));

            // EventNotifier is wired to the client interface here, before the devices below are
            // created.
            EventNotifier.init(new EventNotifierImpl(clientInterface, log), new AppTimeMarker());

            log.info("*** Создаю систему печати *****************************");
            log.info("Пытаюсь создать pos-принтер");
            DeviceClass printerClass = conf.getPrinterClass();
            // Without a printer class a stub printer is used, so printerQueue and everything
            // attached to it always exist.
            if (printerClass == null)
            {
                printer = PrinterFactory.createStub();
            }
            else
            {
                switch (printerClass)
                {
                    case PosPrinter:
                        DeviceConfiguration<Port> prnCfg = conf.getPosPrinterConfiguration();
                        // Missing POS settings, or a factory that returns null, are fatal and end
                        // the process with exit code 1.
                        if (prnCfg == null) throw new ApplicationException("Не найдены настройки pos-принтера");

                        printer = PrinterFactory.createPosPrinterInstance(prnCfg.getDeviceType(), prnCfg.getPort(), conf.getPosPrinterOptions());
                        if (printer == null) throw new ApplicationException("Невозможно создать принтер " + prnCfg.getDeviceType() + " для " + prnCfg.getPort().getName());

                        log.info("Pos-принтер успешно создан");
                        break;
                    case FiscalPrinter:
                        DeviceConfiguration<SerialPort> frCfg = conf.getFiscalPrinterConfiguration();
                        if (frCfg == null) throw new ApplicationException("Не найдены настройки фискального принтера");

                        printer = PrinterFactory.createFiscalPrinterInstance(frCfg.getDeviceType(), frCfg.getPort(),conf.isFiscalPrinterMode(),conf.getKkmOptions(),new RefsKkmControl());
                        if (printer == null) throw new ApplicationException("Невозможно создать принтер " + frCfg.getDeviceType() + " для " + frCfg.getPort().getName());

                        // For the fiscal class the factory may return a printer that is not a Kkm;
                        // only a Kkm gets the KkmErrorListener, and the log line tells the two
                        // cases apart.
                        if (printer instanceof Kkm)
                        {
                            ((Kkm)printer).addKkmListener(new KkmErrorListener(this.clientInterface));
                            log.info("Фискальный принтер успешно создан");
                        }
                        else
                        {
                            log.info("Пос-принтен на базе ккм успешно создан");
                        }
                        break;
                    case IppPrinter:
                        printer = PrinterFactory.createIppPrinter(conf.getIppPrinterName(), true, conf.getIppPrinterOptions(), AppDefaults.getInstance().getProperty("printer.ipp.render"));
                        break;
                }
            }

            log.info("Создаю очередь печати");
            printerQueue = PrinterQueueFactory.createPrinterQueue(printer, conf.getPrintHandler());
            // The queue is published through TermEnv, and later code, including the status
            // observers, the command launcher and the context, works with the queue rather than
            // with printer.
            TermEnv.setPrinterQueue(printerQueue);

            log.info("Создаю удаленного слушателя статусов, реакция на датчик скорого окончания ленты: " + conf.isUsePaperNearEndSensor());
            // The paper-near-end flag is handed to the observer that reports printer status to the
            // server.
            printerStatusObserver = new PrinterStatusObserver(clientInterface, conf.isUsePaperNearEndSensor());

            log.info("Присоединяю удаленного слушателя статусов");
            printerQueue.addObserver(printerStatusObserver);

            log.info("Создаю поток обслуживания очереди печати");
            printerQueueThread = new Thread(printerQueue, "PrinterQueueThread");
            threads.add(printerQueueThread);

            log.info("Создаю слушателя данных принтера");
            printerQueue.addInfoListener(new PrinterInfoListener(clientInterface));

            log.info("Очередь печати создана. Создание системы печати завершено");

            // инициализируем фабрику
            DeviceSummaryInit.setPrinter(printer);

            log.info("*** Создаю исполнителя комманд сервера ****************");
            // The modem port is passed only when a modem is configured, otherwise null; the cast
            // takes the configured modem port as a serial port.
            commandLauncher = new CommandLauncher(commandStore, clientInterface, printerQueue, executor, conf.getModemConfiguration()==null ? null : (SerialPort)conf.getModemConfiguration().getPort());
            threads.add(new Thread(commandLauncher, "CommandLauncher"));

            if (OsDetector.current() == 1)
            {
                threads.add(new Thread(new OpenFilesWatcher(), "OpenFilesWatcher"));
            }

            threads.add(new Thread(new TimerThread(), "TimerThread"));


            log.info("*** Создаю систему приема наличности ******************");
            log.info("  Создаю хранилище купюр");
            // All cash boxes are persisted under data/cash-in. The coin box and the flow-down box
            // are created even without a coin acceptor, because the collection handler, cash
            // manager, hopper and state facade take them.
            this.cashAcceptorBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/cash-acceptor.obj", DeviceClass.CashAcceptor);

            this.coinAcceptorBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/coin-acceptor.obj", DeviceClass.CoinAcceptor);
            this.flowDownCoinBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/coin-flowbox.obj", DeviceClass.CoinAcceptor);

            log.info("Создаю купюроприемник");
            DeviceConfiguration<SerialPort> cashAccCfg = conf.getCashAcceptorConfiguration();
            // The bill acceptor is mandatory: a missing configuration or a null from the factory
            // ends startup with exit code 1.
            if (cashAccCfg == null) throw new ApplicationException("Не найдены настройки купюроприемника");

            cashAcceptor = CashInFactory.createInstance(cashAccCfg.getDeviceType(), cashAccCfg.getPort());
            if (cashAcceptor == null) throw new ApplicationException("Невозможно создать купюроприемник " + cashAccCfg.getDeviceType());

            // инициализируем фабрику
            DeviceSummaryInit.setCashAcceptor(cashAcceptor);

            // устанавливаем как кешвалидатор по умолчанию
            CashDeviceManager.getInstance().setDefaultCashValidator(cashAcceptor);

            log.info("Создаю поток обслуживания купюроприемника");
            cashAcceptorThread = new Thread(cashAcceptor, "CashAcceptorThread");
            threads.add(cashAcceptorThread);

            log.info("  Создаю обработчика инкассаций");
            MoneyCollectionHandler cashCollectionHandler = new MoneyCollectionHandler(this.cashAcceptorBox);
            // Bill collections cover one box; coin collections cover the coin box and the
            // flow-down box together. Both handlers receive the application context only after the
            // frame exists, near the end of start().
            MoneyCollectionHandler coinCollectionHandler = new MoneyCollectionHandler(this.coinAcceptorBox, this.flowDownCoinBox);

            log.info("  Создаю наблюдателя за выдергиванием кассеты");
            // One observer serves both acceptors; it is also attached to the coin acceptor if one
            // gets created.
            MoneyCollectionObserver moneyCollectionObserver = new MoneyCollectionObserver(cashCollectionHandler, coinCollectionHandler);

            log.info("  Подключаю его к валидатору");
            cashAcceptor.addStatusObserver(moneyCollectionObserver);

            log.info("  Создаю наблюдателя за фофрмированием ежедневного сервисного z-отчёта");
            ZReportServiceObserver reportObserver = new ZReportServiceObserver(cashCollectionHandler, coinCollectionHandler);
            threads.add(new Thread(reportObserver, "ZReportServiceObserver"));

            log.info("  Создаю информера по зажевыванию");
            jammInformer = new JammInformer(clientInterface);
            log.info("  Подключаю его к валидатору");
            cashAcceptor.addStatusObserver(jammInformer);

            log.info("Статистика:");
            log.info("  Создаю хранилище статистики");
            // Bill statistics are persisted in data/cash-in/cash-acceptor-stat.obj. The observer
            // feeds the store, and the statistic thread sends from it through the client
            // interface.
            StatisticStore statisticStore = new StatisticStore(conf.getApplicationDir() + "/data/cash-in/cash-acceptor-stat.obj", DeviceClass.CashAcceptor);
            log.info("  Создаю наблюдателя статистики");
            CashAcceptorStatisticObserver statisticObserver = new CashAcceptorStatisticObserver(statisticStore);
            log.info("  Подключаю наблюдателя к купюроприемнику");
            cashAcceptor.addStatisticObserver(statisticObserver);

            log.info("  Создаю поток обслуживания статистики");
            Thread statisticThread = new Thread(new CashAcceptorStatisticThread(statisticStore, clientInterface), "CashAcceptorStatisticThread");
            threads.add(statisticThread);

            log.info("  Создаю хранилище adv статистики");
            AdvStatisticStore ass = new AdvStatisticStore(conf.getApplicationDir() + "/data/adv-stat.obj");
            AppEnvironment.getInstance().addListener(new AdvStatisticEnviromentListener(ass));

            log.info("  Создаю поток обслуживания adv статистики");
            Thread advStatisticThread = new Thread(new AdvStatisticThread(ass, clientInterface), "AdvStatisticThread");
            threads.add(advStatisticThread);
            
            log.info("Создаю менеджер наличности");
            // The permit callback records a ProgramReject event in the bill statistics. It uses
            // statisticObserver, which is why that local is never reassigned: an anonymous class
            // may only capture effectively final variables.
            CashManager.setDefaultInstance(new BaseCashManager(cashAcceptorBox, coinAcceptorBox, new BaseCashManager.PermitListener()
            {
                @Override
                public void onPermit()
                {
                    statisticObserver.notify(ru.torteza.hardware.device.cashin.validator.statistics.Event.ProgramReject);
                }
            }));

            log.info("Мониторинг:");
            log.info("  Создаю наблюдателя статусов валидатора");
            // The status observer is added to the cash manager as a cash device too, alongside the
            // acceptor itself.
            cashAcceptorObserver = new CashAcceptorStatusObserver(clientInterface, cashAcceptor);
            log.info("  Создаю обслуживающий поток");
            cashAcceptorObserverThread = new Thread(cashAcceptorObserver, "CashAcceptorObserverThread");
            threads.add(cashAcceptorObserverThread);

            log.info("Идентификация:");
            log.info("  Создаю наблюдателя инициализаций");
            CashAcceptorIdentificationListener acceptorSnListener = new CashAcceptorIdentificationListener(clientInterface, cashAcceptor);
            log.info("  Подключаю наблюдателя к купюроприемнику");
            cashAcceptor.addStatusObserver(acceptorSnListener);

            log.info("Добавляю купюроприемник к менеджеру наличности");
            CashManager.getDefaultInstance().addCashDevice(cashAcceptor);

            log.info("Добавляю наблюдателя статусов купюроприемника к менеджеру наличности");
            CashManager.getDefaultInstance().addCashDevice(cashAcceptorObserver);

            log.info("Создаю монетоприемник");
            log.info("Учет купюр:");
            log.info("  Создаю обработчика инкассаций");
            DeviceConfiguration<SerialPort> coinAccCfg = conf.getCoinAcceptorConfiguration();
            // The coin acceptor is optional. Without its configuration no coin observers are
            // created and DeviceSummaryInit is never given one; if the factory returns null,
            // DeviceSummaryInit receives null.
            if (coinAccCfg != null)
            {
                // Creates the "coin" logger, writing to log/coin.log and to a view appender named
                // cashinview, before the coin driver is created.
                createLoggerWithViewAppender("coin", "coin", "cashinview");
                coinAcceptor = CashInFactory.createInstance(coinAccCfg.getDeviceType(), coinAccCfg.getPort());

                if (coinAcceptor != null)
                {
                    log.info("Создаю поток обслуживания монетоприемника");
                    coinAcceptorThread = new Thread(coinAcceptor, "CoinAcceptorThread");
                    threads.add(coinAcceptorThread);

                    log.info("  Создаю наблюдателя за выдергиванием кассеты");

                    log.info("  Подключаю его к монетоприемнику");
                    coinAcceptor.addStatusObserver(moneyCollectionObserver);

                    log.info("  Создаю наблюдателя статусов");
                    CoinAcceptorStatusObserver caso = new CoinAcceptorStatusObserver(clientInterface);

                    log.info("  Подключаю его к монетоприемнику");
                    coinAcceptor.addStatusObserver(caso);

                    log.info("Идентификация:");
                    log.info("  Создаю наблюдателя инициализаций");
                    CashAcceptorIdentificationListener coinAcceptorSnListener = new CashAcceptorIdentificationListener(clientInterface, coinAcceptor);

                    log.info("  Подключаю наблюдателя к монетоприемнику");
                    coinAcceptor.addStatusObserver(coinAcceptorSnListener);

                    CashManager.getDefaultInstance().addCashDevice(coinAcceptor);
                    CashDeviceManager.getInstance().setDefaultCoinValidator(coinAcceptor);
                }
                else
                {
                    log.error("Ошибка при создании монетоприеника");
                }

                // инициализируем фабрику
                DeviceSummaryInit.setCoinAcceptor(coinAcceptor);
            }
            else
            {
                log.info("Монетоприемник отсутсвует");
            }

            log.info("Система приема денежных средств создана");

            log.info("*** Создаю систему мониторинга сети *******************");
            // Passes true only when bit 1 was set, i.e. the previous restart came from the
            // network-error flag; for example reboot = 0x41 gives 0x41 & 1 = 1, which is greater
            // than 0.
            netObserver = new NetworkObserver((reboot & 1) > 0);
            netObserverThread = new Thread(netObserver, "NetObserverThread");
            threads.add(netObserverThread);

            // The same observer instance runs on its own thread and receives network notifications
            // from the connector.
            serverInterface.addNetObserver(netObserver);

            // сторожевой таймер
            DeviceConfiguration<SerialPort> wdogCfg = conf.getWatchDogConfiguration();
            // A configured watchdog gets a listener that sends each event to the server as a
            // Warning and logs it. Without configuration the factory searches the USB bus, and a
            // watchdog found that way gets no event listener.
            if (wdogCfg != null)
            {
                log.info("Тип сторожевого таймера: " + wdogCfg.getDeviceType());
                log.info("Параметры сторожевого таймера: " + conf.getWatchDogSettings());
                this.watchDog = WatchDogFactory.createInstance(wdogCfg.getDeviceType(), wdogCfg.getPort(), conf.getWatchDogSettings());
                this.watchDog.addEventListener(new EventListener()
                {

                    @Override
                    public void onEvent(EventPair event)
                    {
                        // The text is "<channel> is <type>", and the same string is used for the
                        // server event and the log line.
                        TerminalApplication.this.clientInterface.sendEvent(
                                new ru.torteza.srv.api.event.Event(EventType.Warning, event.getChannel().toString()
                                        + " is " + event.getType().toString()));
                        TerminalApplication.this.log.info(event.getChannel().toString()
                                + " is " + event.getType().toString());
                    }
                });
            }
            else
            {
                log.info("Не найдена секция настройки сторожевого таймера. Пробую найти таймеры на шине USB");
                this.watchDog = WatchDogFactory.createInstance();
            }

            // A missing watchdog is only logged; the field stays null and is passed as null to the
            // application context.
            if (this.watchDog != null)
            {
                this.clientInterface.send(this.watchDog.getInfo());
                log.info("Сторожевой таймер найден: " + this.watchDog.getInfo());
                log.info("Подписываюсь на прослушку событий");

                this.netObserver.setWatchDog(watchDog);
            }
            else
            {
                log.error("Сторожевой таймер не обнаружен");
            }


            DeviceInfoSender dis = new DeviceInfoSender(clientInterface);

            BarcodeScannerType bst = conf.getBarcodeScannerType();
            // A serial scanner runs on its own thread and needs a serial configuration; a keyboard
            // scanner has no thread of its own.
            if (bst == BarcodeScannerType.Serial)
            {
                DeviceConfiguration<SerialPort> sp = conf.getBarcodeScannerConfiguration();
                if (sp != null)
                {
                   BaseBarcodeScanner bbs = BarcodeScannerFactory.createSerialScanner(sp.getDeviceType(), sp.getPort(), new BarcodeScannerOptions(), dis);
                    if (bbs != null)
                   {
                       this.threads.add(new Thread(bbs, "BarcodeScanner"));
                       BarcodeScanner.setScanner(bbs);
                   }
                }
            }
            else if (bst == BarcodeScannerType.Keyboard)
            {
                BarcodeScanner.setScanner(BarcodeScannerFactory.createKeyboardScanner(new BarcodeScannerOptions(), dis));
            }

            // After this, BarcodeScanner.getScanner() is never null: a missing configuration, a
            // failed factory or any other scanner type falls back to the stub.
            if (BarcodeScanner.getScanner() == null)
            {
                BarcodeScanner.setScanner(BarcodeScannerFactory.createScannerStub(null));
            }

            DeviceConfiguration<SerialPort> hopperCfg = conf.getCoinHopperConfiguration();

            if (hopperCfg != null)
            {
                log.info("Тип хоппера: " + hopperCfg.getDeviceType());
                // The hopper pays out from the coin box and the flow-down box and reports device
                // info and state changes to the server.
                BaseHopper baseHopper = HopperFactory.createInstance(hopperCfg.getDeviceType(), hopperCfg.getPort(), coinAcceptorBox, flowDownCoinBox, new SimplePayoutManager(), new DeviceInfoSender(clientInterface), new AppHopperStateListener(clientInterface));

                if (baseHopper !=null)
                {
                    threads.add(new Thread(baseHopper, "HopperThread"));
                    log.info("Хоппер успешно создан");
                    Hopper.setDefaultHopper(baseHopper);

                    
                }
                else
                {
                    log.info("Невозможно создать хоппер");
                }
            }
            else if ((coinAcceptor instanceof IHopper))
            {
                log.info("Установлен монетоприемник-хоппер");
                Hopper.setDefaultHopper((IHopper) coinAcceptor);
            }
            
            String MPPKPath = conf.getMppkPath();
            // The transport module is built only when an MPPK path is configured. Any Throwable,
            // including class-loading errors, is logged as unavailable and startup continues.
            if (MPPKPath != null)
            {
                // create add/tmm logger
                Logger tmmLog = createLogger("tmm", "add/tmm");

                try
                {
                    log.info("Подключаем транспортный модуль");
                    log.info("Путь до MPPK: " + MPPKPath);
                    Tmm.setInstance(new TransportModule(MPPKPath, tmmLog));
                }
                catch (Throwable e)
                {
                    log.info("E-Card module is not available");
                }
            }

            // When a coffee machine is present, its own log file log/add/coffee-machine.log is set
            // up and its statistic sender thread registered.
            if (CoffeeMachineUtil.isCoffeeMachinePresent()) {
                createLogger("coffee-machine", "add/coffee-machine");
                Logger l = Logger.getLogger("coffee-machine");
                l.info("create logger succ");
                threads.add(new Thread(new CoffeeMachineStatisticSender(clientInterface), "CoffeeMachineStatisticSender"));
            }

            // The same setup as for the coffee machine, with log/add/snack-machine.log and the
            // snack statistic sender.
            if (SnackMachineUtil.isSnackMachinePresent()) {
                createLogger("snack-machine", "add/snack-machine");
                Logger l = Logger.getLogger("snack-machine");
                l.info("create logger succ");
                threads.add(new Thread(new SnackMachineStatisticSender(clientInterface), "SnackMachineStatisticSender"));
            }

            PresentConfiguration pc = conf.getPresentConfiguration();
            // Only the NetworkModule type creates a dispenser; any other type just logs its type
            // and driver. Dispenser.setInstance receives the factory result even when it is null,
            // but a thread is registered only for a real dispenser.
            if (pc != null)
            {
                log.info("Модуль выдачи подарков");
                log.info("Тип: " + pc.getType() + ", драйвер: " + pc.getDriver());
                if ("NetworkModule".equalsIgnoreCase(pc.getType()))
                {
                    Dispenser dispenser = Factory.createNetwork(pc.getDriver(),pc.getOptions(),pc.getNetworkOptions(),new DispenserStatusListener(clientInterface), dis);
                    Dispenser.setInstance(dispenser);

                    if (dispenser != null)
                    {
                        log.info("Модуль выдачи подарков создан.");
                        threads.add(new Thread(dispenser, "PresentDispencer"));
                    }
                }
            }
            else
            {
                log.info("Модуль выдачи подарков отсуствует");
            }

            //BANKCARD MODULE INIT
             try {
                CardModuleConfigurator cmc = null;
                cmc = new CardModuleConfigurator(new File(PathUtils.getAppHome()), log);
                cmc.start(new DeviceInfoHandlingSender(clientInterface), new DeviceInfoHandlingSender(clientInterface), new CardEmergencyEventListener(clientInterface));
                log.info("Модуль по работе с банковскими картами: "  + cmc.getManager());
                threads.addAll(cmc.getThreads());
                CardModuleStore.getInstance().setManager(cmc.getManager());
                CardModuleStore.getInstance().setCardReaderOnly(cmc.isCardReaderOnly());

                // Opens a card-module session and closes the business day. An
                // IllegalStateException is logged as "day not closed"; other runtime exceptions
                // leave the task.
                Runnable closeDayTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CardModuleStore.getInstance().
                                            openSession(new CardModuleEventsProxy()).
                                            closeBusinessDay();
                        } catch (IllegalStateException ex) {
                            log.info("day not closed");
                        }
                    }
                };

                CloseDaySchedule closeDaySchedule = cmc.getManager().getCloseDaySchedule();
                if (closeDaySchedule!=null) {
                    for (CloseDaySchedule.Day d : CloseDaySchedule.Day.values()) {
                        CloseDaySchedule.Time time = closeDaySchedule.getTime(d);
                        if (time!=null) {
                            // cron4j pattern "minute hour * * day": a time of 23:05 gives "5 23 *
                            // * " followed by that day's name. One pattern is registered for each
                            // day that has a time, all sharing the same task.
                            cronScheduler.schedule("" + time.getMinute() + " " + time.getHour() + " * * " + d.toString(), closeDayTask);
                            log.info("Scheduled closeday task at: " + time.getHour() + ":" + time.getMinute() + " " + d.toString());
                        }
                    }
                    // Started once after all days are registered; without a schedule the cron
                    // scheduler is never started.
                    cronScheduler.start();
                    log.info("Closeday scheduler thread started");
                } else {
                    log.info("Schedule of closeday tasks is not available");
                }

             } catch (Throwable e) {
                 log.info("BankCard module is not available");
             }

            // Card reader init                     
            if (CardProcessorStore.getInstance().getCardReader() == null &&
                    conf.getCardReaderConfiguration() != null ) {
                try {
                    CardReaderConfiguration<Port> c = conf.getCardReaderConfiguration();
                    Logger l = Logger.getLogger("cardreader");
                    Port port = c.getPort();
                    CardReaderDriver drv = null;
                    if (port instanceof UsbPort) {
                        drv = CardReaderFactory.createHIDDriver(c.getName(), c.getVendor(), c.getProduct(), c.getSerialNo(), new CardReaderOptions(), l);
                    } else if (port instanceof SerialPort) {
                        drv = CardReaderFactory.createDriver(conf.getCardReaderConfiguration().getName(), (SerialPort)conf.getCardReaderConfiguration().getPort(), new CardReaderOptions(), l);
                    }
                    log.info("Driver create successfully and contains " + drv.getThreads().size() + " thread(s)");
                    CardReader dev = drv.getCardReader();
                    // Reader state changes are sent to the server, and the driver's threads join
                    // the list to start with the rest.
                    dev.addStateListener(new DeviceInfoHandlingSender(clientInterface));
                    CardProcessorStore.getInstance().setCardReader(dev);
                    threads.addAll(drv.getThreads());
                } catch (Throwable ex) {
                    log.error(ex);
                }

            } 


            // внешняя клавиатура
            if (AppDefaults.getInstance().getBooleanProperty("keyboard.input.enable", false)) {
                ExtKeyboard.setInstance(new StandartKeyboard());
            }
            // After this, ExtKeyboard.getInstance() is not null: a VoidExtKeyboard is installed
            // when keyboard input is disabled and nothing was set.
            if (ExtKeyboard.getInstance() == null) {
                ExtKeyboard.setInstance(new VoidExtKeyboard());
            }

            // запускаем следилку за ppp, если выставлен соответствующий флаг
            log.info("Необходимость контроля ppp-содинения: " + conf.isPppUse());
            // With ppp the watcher thread is registered and later added as a module-store
            // listener; without it, the server is sent a ModemState carrying only an Operator, as
            // the log line announces.
            if (conf.isPppUse()) {
                log.info("Запускаю поток контроля ppp-соединения");
                pppWatcher = new PppWatcher(conf.getPppName());
                threads.add(new Thread(pppWatcher, "PppWatcher"));
            }
            else {
                log.info("Оповещаю сервер об использовании сетевого подключения");
                clientInterface.sendModemState(new ModemState(null, 0, new Operator(1, ""), null, null, null));
            }

            log.info("Необходимость запроса баланса и уровня сигнала: " + conf.isUssdCheck());
            // The balance and signal checker needs a modem configuration with a port and the USSD
            // flag. Its last-check store is data/ussd.obj, and its log goes to log/add/modem.log
            // plus the modemview appender.
            if (conf.getModemConfiguration() != null && conf.getModemConfiguration().getPort() != null
                    && conf.isUssdCheck())
            {
                log.info("Запускаю поток запроса информации о модеме и балансе");
                createLoggerWithViewAppender("modem", "add/modem", "modemview");
                threads.add(new Thread(new UssdChecker(clientInterface,
                                                       new DateStore(conf.getApplicationDir() + "/data/ussd.obj"),
                                                       conf.getUssdRequest(),
                                                       (SerialPort)conf.getModemConfiguration().getPort(),
                                                       conf.isUssdCheck()), "ModemBalanceChecker"));
            }

            log.info("Запускаю наблюдателя сетевых интерфейсов:");            
            threads.add(new Thread(new NetworkInterfaceObserver(clientInterface), "NetworkInterfaceChecker"));

            log.info("************* Запуск основного приложения *************");

            log.info("Создаю локального слушателя статусов оборудования");
            // The state facade gathers local hardware state. It is attached below to the cash
            // manager, bill acceptor, print queue, connector and, if present, the CDM; later the
            // UPS manager and Rebooter use its listeners too.
            BaseFacadeEngine stateFacade = new BaseFacadeEngine(queue, cashAcceptorBox, coinAcceptorBox, clientInterface);
            StateFacade.setEngine(stateFacade);

            CashManager.getDefaultInstance().addFraudListener(stateFacade.getFraudListener());
            cashAcceptor.addStatusObserver(stateFacade.getCashAcceptorListener());
            printerQueue.addObserver(stateFacade.getPrinterListener());
            serverInterface.addRemoteStatusObserver(stateFacade.getNetworkObserver());
            serverInterface.addNetObserver(stateFacade.getNetworkErrorObserver());
            if (Cdm.getInstance()!=null) {
                Cdm.getInstance().addStateListener(stateFacade.getCDMStateListener());            
            }

            // рендеринг
            if (conf.getRendering()!=null)
            {
                GuiOptions.rendering = conf.getRendering();
            }

            // установим менеджер таймаутов
            TimeoutManager.setInstance(new DynamicTimeoutManager());

            // проверка незавершённой сессии
            log.info("************* Проверяю наличие сессионных данных ********************");
            Keeper kp = Session.getInstance().getCurrentKeeper();
            // A non-empty keeper means money is left from a session that did not finish. The
            // branches are checked in order and exactly one of them runs; the keeper is cleared
            // afterwards.
            if (kp != null && !kp.getSum().isEmpty())
            {
                Pack pack = Session.getInstance().getPack();
                log.info("Обнаружен излишек " + kp);

                PackUtility.printPack("Последние данные", pack);

                // First branch: already queued, and the pack is null or its payback type is 1 or
                // 2, so nothing is sent. Second: queued with any other non-zero type, so a change
                // payment is sent with false. For example, queued with type 4 takes the second
                // branch, and queued with type 0 falls through to the later checks.
                if (Session.getInstance().isPaymentAddedToQueue() && (pack == null || pack.getPaybackType()==1 || pack.getPaybackType()==2) )
                {
                    log.info("Платеж был помещен в очередь платежей, не генерируем отмененый платеж");
                }
                else if (Session.getInstance().isPaymentAddedToQueue() && pack!=null && pack.getPaybackType() != 0)
                {
                    log.info("Платеж был помещен в очередь платежей, но осталась сдача. Генерируем платеж на сдачу");
                    PaymentHelper.sendFaultPayment(clientInterface,false);

                }
                else if (Session.getInstance().isOnlinePaymentStart() && Session.getInstance().getLastPayment() != null)
                {
                    log.info("Онлайн платёж был прерван при получении ответа сервера. Генерируем платеж для повторного проведения(в случае ошибки сервера, если первый платёж в успехе то операция отменится) и операцию на сдачу(если она осталась)");
                    PaymentHelper.sendFaultOnlinePayment(clientInterface);

                }
                else if (pack!=null && pack.getPaybackType() == 4)
                {
                    log.info("Обрыв процесса оплаты после проведения онлайн платежа, до зачисления сдачи. Генерируем сдачный платеж");
                    PaymentHelper.preparePackToDefferedPayback();
                    PaymentHelper.sendFaultPayment(clientInterface,true);
                }
                
                else
                {
                    // Fallback: the leftover keeper is added to the service Z-report snapshot
                    // before a cancelled payment is sent with true.
                    ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashSum(Session.getInstance().getCurrentKeeper());

                    log.info("Генерируем отмененный платеж");
                    PaymentHelper.sendFaultPayment(clientInterface, true);
                }

                // очистить данные сессии
                Session.getInstance().setCurrentKeeper(null);
            }

            log.info("*** Создаю главный фрейм ******************************");

            // создаем в awt
            EventQueue.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    GraphicsDevice[] gs = ge.getScreenDevices();
                    // One monitor gives a plain frame. Two or more use the same 0,0 selection as
                    // earlier (or gs[0]), and the screen size is reset to that monitor's bounds.
                    if (gs.length == 1)
                    {
                        log.info("Одномониторная конфигурация, создаю простой фрейм");
                        frame = new BaseFrame();
                    }
                    else
                    {
                        if (SystemProp.isBindToDisplay00()) {
                            log.info("Двумониторная конфигурация, создаю фрейм с привязкой к монитору c координатами 0,0");
                            GraphicsDevice gd = gs[0];
                            Rectangle rec = gs[1].getDefaultConfiguration().getBounds();
                            // ищем монитор с координатами 0x0
                            if (rec.x == 0 && rec.y == 0) gd = gs[1];
                            log.info("Координаты: " + gd.getDefaultConfiguration().getBounds());
                            ScreenUtil.setScreenSize(gd.getDefaultConfiguration().getBounds());
                            frame = new BaseFrame(gd.getDefaultConfiguration());
                        } else {
                            log.info("Двумониторная конфигурация, создаю фрейм с привязкой к монитору 0");
                            log.info("Координаты: " + gs[0].getDefaultConfiguration().getBounds());                        
                            ScreenUtil.setScreenSize(gs[0].getDefaultConfiguration().getBounds());
                            frame = new BaseFrame(gs[0].getDefaultConfiguration());
                        }
                    }
                    FrameStore.setFrame(frame);
                    DriverControl control = cashAcceptor.getDriverControl();
                    // A key listener for the driver control is added only when the bill acceptor
                    // offers one.
                    if (control != null) frame.addKeyListener(new GuiControl(control));

                    // The scrollbar width is 45 units passed through Scaler.x, so it scales with
                    // the screen.
                    UIManager.put("ScrollBar.width", Scaler.x(45));
                    
                    log.info("*** Создаю контекст приложения ************************");
                    // The cursor is hidden unless showCursor is explicitly true, so null also
                    // hides it; a fully transparent 3x3 ARGB image serves as the custom cursor.
                    if (!(Configuration.getInstance().getShowCursor() != null && Configuration.getInstance().getShowCursor()))
                       frame.setCursor(frame.getToolkit().createCustomCursor(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "null"));
                    // The fraud queue and watchdog may be null here. The context shares the
                    // scheduled pool with the periodic jobs above.
                    context = new BaseApplicationContext(printerQueue, clientInterface, fraudQueue, jammInformer, watchDog, scheduler );
                    context.getModuleStore().addListener(commandLauncher);

                    if (pppWatcher!=null)
                        context.getModuleStore().addListener(pppWatcher);


                    // The throw-down thread is added only when a default hopper exists and
                    // supports flow-down; it is added from the EDT while the main thread waits.
                    if (Hopper.getDefaultHopper() != null && Hopper.getDefaultHopper().isFlowDownSupported())
                    {
                        threads.add(new Thread(new HopperThrowDownThread(context, coinAcceptorBox), "HopperFrowDownThread"));
                    }

                }
            });
            if (CoffeeMachineUtil.isCoffeeMachinePresent())
            {
                // The cast holds because context was created as a BaseApplicationContext above;
                // both coffee listeners are added only when a coffee machine is present.
                CoffeeMachineSwitchModeListener cmsml = new CoffeeMachineSwitchModeListener(((BaseApplicationContext) context).getContextExecutor());
                this.context.getModuleStore().addListener(cmsml);

                context.getModuleStore().addListener(new EntryCashManagerSwitcher(context));

            }

            // If the card module initialised, reverse() runs on this thread when isNeedReverse()
            // is true, before the UI is shown. Any Throwable here is swallowed and startup
            // continues.
            try {
                if (CardModuleStore.getInstance().isInit()) {
                    if (CardModuleStore.getInstance().isNeedReverse()) {
                        CardModuleStore.getInstance().reverse();
                    }
                    context.getModuleStore().addListener(new CardBackManager(context));
                }
            } catch (Throwable e) {

            }

            UPSManager upsManager = UPSManager.getInstance();
            upsManager.addListener(stateFacade.getUpsListener());
            // The UPS manager gets the state facade's UPS listener and the context, and runs on
            // its own thread.
            upsManager.setContext(context);
            threads.add(new Thread(upsManager, "UPSManager"));


            frameMaximizer = new FrameMaximizer(frame);
            // The frame stays on top unless onTop is explicitly false; null keeps the maximizer's
            // default.
            if (conf.getOnTop() != null && conf.getOnTop() == false)
                frameMaximizer.setTop(false);
            
            this.threads.add(new Thread(frameMaximizer, "FrameMaximizer"));

            ManagerPL managerPL = ManagerPL.getInstance();
            this.context.getModuleStore().addListener(managerPL);
            this.threads.add(new Thread(managerPL, "ManagerPL"));

            // The collection observer and handlers get the context only now, because it did not
            // exist when they were created.
            moneyCollectionObserver.setContext((BaseApplicationContext) context);
            // Установим контекст для обработчиков инкассаций
            cashCollectionHandler.setApplicationContext(context);
            coinCollectionHandler.setApplicationContext(context);

            // Локальный обработчик проблем
            ProblemNotifier.setDefaultNotifier(new SimpleProblemNotifier(context));
            B.setNoMessageListener(new  NoMessageListenerImpl());

            // The factory must be initialised with the context before getModule is called below.
            InputModuleFactory.init(context);

            log.info("Подключаю слушатель инкассаций в сервисное меню");
            InputModule sp = InputModuleFactory.getModule(ProviderType.AdminProvider);
            // The admin module gets the collection handlers and frame maximizer and listens to the
            // acceptor, print queue, connector and module store. It follows the fraud agent when
            // fraud queueing is on, otherwise the regular queue agent.
            if (sp != null && sp instanceof AdminInputModule)
            {
                AdminInputModule ap = (AdminInputModule) sp;
                ap.setCollectionHandlers(cashCollectionHandler, coinCollectionHandler);
                ap.setFrameMaximizer(frameMaximizer);

                cashAcceptor.addStatusObserver(ap);
                printerQueue.addObserver(ap);
                serverInterface.addRemoteStatusObserver(ap);
                serverInterface.addNetObserver(ap);
                context.getModuleStore().addListener(ap);

                if (fraudQueueAgent != null)
                {
                    fraudQueueAgent.addAgentListener(ap.getQueueAgentListener());
                }
                else {
                    queueAgent.addAgentListener(ap.getQueueAgentListener());
                }
            }

            InputModule rm = InputModuleFactory.getModule(ProviderType.RunExternal);
            if (rm != null && rm instanceof RunnerModule) {
                RunnerModule ap = (RunnerModule) rm;
                ap.setFrameMaximizer(frameMaximizer);
            }

            // The coin-hopper input module is given the coin box only when a default hopper
            // exists.
            if (Hopper.getDefaultHopper() != null)
            {
                sp = InputModuleFactory.getModule(ProviderType.CoinHopperProvider);
                if (sp != null && sp instanceof CoinHopperInputModule)
                {
                    CoinHopperInputModule chim = (CoinHopperInputModule) sp;
                    chim.setCoinBox(coinAcceptorBox);
                }
            }

            // Whole seconds since begin, truncated: 45,900 ms gives 45. The value is also sent as
            // app.st in the Start event.
            final int startTime = (int)((System.currentTimeMillis() - begin) / 1000);
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            String res = (int) (dim.getWidth()) + "x" + (int) (dim.getHeight());
            log.info("Время запуска приложения: " + startTime + " c");
            log.info("Информация об окружении: ");
            log.info("  Версия ПО                   : " + DaemonVersion.version);
            log.info("  Версия Java                 : " + SystemProp.getJavaVersion());
            log.info("  Версия OS                   : " + SystemProp.getOSName() + " " + SystemProp.getOSVersion() + " " + SystemProp.getOSArch());
            log.info("  Домашняя директория         : " + conf.getApplicationDir());
            log.info("  Разрешение экрана           : " + res);

            threads.add(new Thread(new DiskObserver(clientInterface), "DiskObserver"));
            threads.add(new Thread(new Rebooter(stateFacade.getDisplayStateLIstener()), "Rebooter"));
            threads.add(new Thread(new ErrorDumpProcessor(clientInterface), "ErrorDumpProcessor"));
            if (!SystemProp.isClickCheckerDisable()) {
                threads.add(new Thread(new ClickChecker(), "ClickChecker"));
            }

            threads.add(new Thread(new ChangeCancelManager(clientInterface, (BaseApplicationContext)context), "ChangeCancelManager"));

            log.info("*** Запускаю потоки ***********************************");
            // This is the only place the registered threads are started, in insertion order,
            // including the hopper thread added on the EDT; any exception here goes to the catch
            // that calls stop().
            for (Thread t : threads)
            {
                log.info("Запускаю: " + t.getName());
                t.start();
            }

            log.info("Запускаю приложение");

            try
            {
                // Showing the frame and opening the main menu are queued on the EDT, so the events
                // below may be sent before the frame is visible. The ADMIN start module opens the
                // service menu straight away.
                EventQueue.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        frame.setVisible(true);
                        context.toMainMenu();
                        
                        if ("ADMIN".equals(SystemProp.getStartModule())) {
                            AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                        }
                    }
                });

                // No Start event after a scheduled reboot. Otherwise the cause text is the AppB
                // entry "start." plus the flags in hex: 0x3 gives "start.3", 0x100 gives
                // "start.100", and no flags gives "start.0".
                if ((reboot & 0x40) == 0) // проверяем, что не плановая перезагрузка
                {
                    clientInterface.sendEvent(new Event(EventType.Start, "cause="+AppB.get("start."+Integer.toHexString(reboot))+", app.st="+startTime));
                }
                for (Event event : updateEvents)
                {
                    clientInterface.sendEvent(event);
                }

                // A stored _update_exception object is reported as an UpdateFault event only if it
                // is an Exception; other objects are ignored.
                Object obj = DaemonUtil.readObject("_update_exception", true);
                if (obj != null && obj instanceof Exception)
                {
                    Exception ex = (Exception) obj;
                    clientInterface.sendEvent(new Event(EventType.UpdateFault, ex.getMessage()));
                }

                log.info("************* Запуск выполнен успешно *************");
                if (AppDefaults.getInstance().getBooleanProperty("preloading.enable", false))
                {
                    log.info("************* Запускаю предзагрузку форм и экранов *************");
                    // Preloading runs on the context's task executor, so it does not delay this
                    // thread.
                    context.getTaskExecutor().execute(new PreloaderTask(context));
                }

                try
                {
                    // Called for its side effect of creating the singleton; a failure is logged
                    // only.
                    FederalNumberValidator.getInstance();
                }
                catch (Exception e)
                {
                    log.error(e);
                }
            }
            catch (Throwable ex)
            {
                // Unlike failures earlier in setup, which exit with 1, a failure in this launch
                // step goes through stop() and ends the process with code 0.
                log.error("Ошибка при запуске приложения", ex);
                stop();
            }
        }
        catch (Throwable ex)
        {
            log.error(ex, ex);
            // Any Throwable from the setup above, including ApplicationException and failures
            // inside invokeAndWait, ends the process here with code 1 and without stopping the
            // threads.
            System.exit(1);
        }
    }

    /**
     * All threads are interrupted first and only then joined, so they wind down in parallel. join
     * has no timeout, so a thread that ignores interrupts keeps stop() waiting. Threads outside
     * the list, the scheduler and the cron scheduler are not touched here: the process then ends
     * with exit code 0, as the service menu's restart does.
     */
    @Override
    public void stop()
    {
        if (threads != null) {
            for (Thread t : threads)
            {
                log.info("Останавливаю: " + t.getName());
                // Interrupting only requests a stop; each thread decides how to react, and the
                // join loop below then waits for all of them in turn.
                t.interrupt();
            }

            for (Thread t : threads)
            {
                try
                {
                    log.info("Ожидаю завершения: " + t.getName());
                    t.join();
                    log.info("Завершен: " + t.getName());
                }
                catch (Exception ex)
                {
                    // If join itself fails, for example because the calling thread is interrupted,
                    // the error is logged and the loop moves on to the next thread.
                    log.error("Ошибка при завершение потока " + t.getName() + ", " + ex.getMessage());
                }
            }
        }

        // frame is still null if start() failed before the EDT step, so there is nothing to hide
        // or dispose.
        if (frame != null)
        {
            frame.setVisible(false);
            frame.dispose();
        }

        log.info("Останов приложения");
        System.exit(0);
    }

    /**
     * Закрывает используемые файлы.
     */
    public void closeFiles()
    {
        // Relies on start() having created both boxes; the bill box is closed first, then the coin
        // box.
        this.cashAcceptorBox.close();
        this.coinAcceptorBox.close();
    }

    /**
     * Runs on the ImagePreLoader thread started in start(). Each step has its own catch, so a
     * failure in loading references does not prevent the image warm-up.
     */
    private class ImagePreLoader implements Runnable
    {
        @Override
        public void run()
        {
            log.info("Запускаю предзагрузку хранилищ");
            try
            {
                log.info("Справочники");
                // Called only to create the reference singleton early, on this thread; the
                // instance is not kept.
                ReferenceManager.getInstance();
            }
            catch (Exception ex)
            {
                log.error(ex, ex);
            }

            try
            {
                log.info("Картинки");
                // Only building the dialog matters: the result is discarded and never shown.
                ComponentFactory.getInstance().createDialog(DialogType.Info, "Тест", 10, DC.cases(8), UserCase.Ok);
            }
            catch (Exception ex)
            {
                log.error(ex, ex);
            }

            log.info("Предзагрузка хранилищ завершена");
        }
    }

    /**
     * Gives the named logger its own daily rolling UTF-8 file, e.g. path "add/tmm" writes
     * log/add/tmm.log, rolled with a "." and year-month-day suffix. Turning off additivity keeps
     * these lines out of parent appenders. Calling it twice for one name adds a second appender,
     * so each line is written twice.
     */
    private Logger createLogger(String name, String path, Level level) throws IOException {
        Logger itemLogger = Logger.getLogger(name);
        itemLogger.setAdditivity(false);
                                   
        itemLogger.setLevel(level);
        DailyRollingFileAppender drfa = new DailyRollingFileAppender();
        drfa.setEncoding("UTF-8");
        drfa.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        drfa.setFile(PathUtils.getPath("/log/" + path + ".log"));
        drfa.setDatePattern("'.'yyyy-MM-dd");
        // activateOptions opens the file with the settings above, so it must come after setFile
        // and setDatePattern and before the appender is attached.
        drfa.activateOptions();
        itemLogger.addAppender(drfa);

        return itemLogger;

    }

    /**
     * Same file setup as createLogger, plus a ViewAppender named appenderName with the same
     * layout. For example ("modem", "add/modem", "modemview") writes log/add/modem.log and feeds
     * the "modemview" appender.
     */
    private Logger createLoggerWithViewAppender(String name, String path, String appenderName, Level level) throws IOException {
        Logger itemLogger = Logger.getLogger(name);
        itemLogger.setAdditivity(false);

        itemLogger.setLevel(level);
        DailyRollingFileAppender drfa = new DailyRollingFileAppender();
        drfa.setEncoding("UTF-8");
        drfa.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        drfa.setFile(PathUtils.getPath("/log/" + path + ".log"));
        drfa.setDatePattern("'.'yyyy-MM-dd");
        drfa.activateOptions();
        itemLogger.addAppender(drfa);

        ViewAppender va = new ViewAppender();
        va.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        va.setName(appenderName);
        itemLogger.addAppender(va);

        return itemLogger;
    }

    private Logger createLogger(String name, String path) throws IOException
    {        
        // Default level is INFO, so DEBUG lines are dropped for these loggers.
        return createLogger(name, path, Level.INFO);
    }

    private Logger createLoggerWithViewAppender(String name, String path, String appenderName) throws IOException
    {        
        // Default level is INFO for both the file and the view appender.
        return createLoggerWithViewAppender(name, path, appenderName, Level.INFO);
    }

}
