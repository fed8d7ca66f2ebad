package ru.torteza.app.html;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import org.apache.log4j.Logger;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.KioskdListener;
import ru.torteza.app.html.connector.model.BeginResult;
import ru.torteza.app.html.connector.model.BrowserInfo;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.utils.UssdChecker4Connector;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalState;
import ru.torteza.application.JammInformer;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.cbc.HtmlCbcModule;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.input.admin.LogListener4Connector;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Links the HTML interface, served over a web socket, with the cash, printer, validator, scanner
 * and network observers. It keeps the last status reported by each.
 */
public class HtmlConnectorApplicationContext
        implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    private Logger logGui;

    private PrinterQueue printerQueue;
    private ClientInterface clientInterface;
    private WatchDog watchDog;

    private WebSocketServer wss;
    private LocalConnector connector;
    private InterfaceNotifier notifier;
    private KioskdListener listener;

    private Payments payments;

    private TerminalState currentState;

    private Commission backupcommission1, backupcommission2;
    private MenuItem menuItem;
    private Sum sumPurchase;
    private Keeper currentKeeper;
    private Set<CashUnit> cashUnits, coinUnits;

    private CashManager cashManager;
    private HtmlCbcModule cbcModule;
    private MoneyCollectionHandler cashCollectionHandler, coinCollectionHandler;
    private ServerUser menuUser;

    private ServiceMenuConnector smc;

    private ValidatorStatus validatorStatus;
    private Integer remoteStatus;
    private PrinterStatus printerStatus;
    private Date lastConnect;
    private Integer errCount;

    private LogListener4Connector logListener;

    private Sum sumRequired;
    private boolean enableCashManager;

    private UssdChecker4Connector ussdChecker;
    
    private int currentModule;
    
    private ServerUser collectorUser;
    private boolean setPersonalComm;
    
    private Set<ModuleTypeListener> moduleTypeListeners;

    HtmlConnectorApplicationContext(CashManager cashManager, PrinterQueue printerQueue, ClientInterface clientInterface,
            JammInformer jammInformer, WatchDog watchDog, ScheduledExecutorService scheduler,
            UssdChecker4Connector ussdChecker) {
        // cashManager, printerQueue, clientInterface and jammInformer are required. watchDog and
        // ussdChecker may be null.
        if (cashManager == null) throw new IllegalArgumentException("Нуждаюсь в CashManager");
        if (printerQueue == null) throw new IllegalArgumentException("Нуждаюсь в PrinterQueue");
        if (clientInterface == null) throw new IllegalArgumentException("Нуждаюсь в ServerConnector");
        if (jammInformer == null) throw new IllegalArgumentException("Нуждаюсь в JammInformer");

        logGui = Logger.getLogger("gui");
        // Additivity is turned off so gui and pay messages go only to their own appenders and not
        // to the parent loggers as well.
        logGui.setAdditivity(false);
        log = Logger.getLogger("pay");
        log.setAdditivity(false);

        logGui.info("Инициализация оборудования");
        this.watchDog = watchDog;
        this.cashManager = cashManager;

        this.printerQueue = printerQueue;
        this.clientInterface = clientInterface;

        cbcModule = new HtmlCbcModule(clientInterface);
        // The module is registered as a cash device so the cash manager can drive it along with
        // the other acceptors.
        cashManager.addCashDevice(cbcModule);

        logGui.info("Инициализация WebSoketServer");
        wss = WebSocketServer.getInstance();
        notifier = new InterfaceNotifier(wss);
        connector = new LocalConnector();
        // The listener takes the connector, so the connector has to be created first.
        listener = new KioskdListener(connector);
        wss.addMessageListener(listener);

        smc = new ServiceMenuConnector();

        this.ussdChecker = ussdChecker;
        if (this.ussdChecker != null)
            this.ussdChecker.setLog(log);
        
        this.moduleTypeListeners = new HashSet<>();
        
        // Scanned codes are forwarded to the web interface through notifier, so notifier must be
        // set before this line.
        BarcodeScanner.getScanner().setListener(new LocalBarcodeScannerListener());
    }

    public void start() {
        // Start does nothing if there is no server. Otherwise it listens on port 8000 and
        // announces module 1 to the registered listeners.
        if (wss != null) {
            logGui.info("Стартуем коннектор");
            wss.start(8000);
            log.info("Устанавливаем модуль: 1");
            currentModule = 1;
            notifyModuleTypeListeners(currentModule);
        }
    }

    public void stop() {
        if (wss != null) {
            logGui.info("Останавливаем коннектор");
            wss.stop();
        }
    }

    @Override
    public void setModule(Module module) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ModuleStore getModuleStore() {
        return null;
    }

    public void errorEvent(String comment) {
    }

    /**
     * A successful check resets errCount to 0 and records the time. Failures count up from 1, even
     * if no successful update came first.
     */
    public void update(boolean netError) {
        if (!netError) {
            errCount = 0;
            lastConnect = new Date();
        } else if (errCount == null) {
            errCount = 1;
        } else {
            errCount++;            
        }                
    }

    public void update(int remoteStatus) {
        // The Integer field is unboxed for this comparison, so values are compared numerically,
        // not by reference. The null check covers the first update, which would otherwise throw on
        // unboxing.
        if (this.remoteStatus == null || this.remoteStatus != remoteStatus) {
            this.remoteStatus = remoteStatus;
        }
    }

    public void update(DeviceClass deviceClass, PrinterStatus status) {
        // status must not be null, or equals throws. The first call always stores the status
        // because the cached value starts as null.
        if (!status.equals(printerStatus)) {
            printerStatus = status;
        }
    }

    public void update(ValidatorStatus status) {
        // status must not be null. The first call always stores it because validatorStatus starts
        // as null.
        if (!status.equals(validatorStatus)) {
            validatorStatus = status;
        }
    }

    /**
     * The target id is ignored. Every request returns to the main menu.
     */
    @Override
    public void toMainMenu(int targetId) {
        toMainMenu();
    }

    /**
     * The label is ignored in the same way.
     */
    @Override
    public void toMainMenuGroup(int label) {
        toMainMenu();
    }

    @Override
    public boolean isCanRedirect() {
        // Redirects are never allowed in this context.
        return false;
    }

    public Connector getConnector() {
        return connector;
    }

    /////////////////
//Методы ехинтерфейса Connector
    private class LocalConnector implements Connector, WebSocketConnectListener {

        ConnectorStateController csController;

        public LocalConnector() {
            csController = new ConnectorStateController(notifier, connector, clientInterface, log);
        }

        @Override
        public void onLoad(BrowserInfo browserInfo) {
            // The previous state is read before the transition so a failure can tell a repeated
            // load from a load that arrives during a payment session.
            ConnectorState constate = csController.getPrevios();
            try {
                csController.go2NewState(ConnectorState.load);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                // A load during an active session cancels it with onCancel(0), retries with
                // onCancel(1) if that returns non-zero, and returns without announcing the new
                // connection or sending state.
                if (constate != ConnectorState.load) {
                    log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                    clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                    // The same error code is sent for every failed state transition in this
                    // connector.
                    notifier.onError(0x1111, ex.getMessage());
                    log.debug("Платежная сессия начата ранее. Производим отмену платежной сессии");
                    int result = onCancel(0);
                    if (result != 0)
                        onCancel(1);
                    return;
                } else {
                    clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                    notifier.onError(0x1111, ex.getMessage());
                    log.debug("Дублированный вызов метода <load>");
                }
            }

            log.info("Новое соединение с web-интерфейсом: " + browserInfo);
            onState();
        }

        @Override
        public void onBegin(String language, int idService) {
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.begin);
                log.info(">======================================================");
                log.info("*  Выбрана оплата, id-service=" + idService);
                // The previous session is cleared before the new service is looked up, so a failed
                // lookup still leaves no old session behind.
                clearSession();
                MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
                MenuUtils.processMenu(mv);
                menuItem = mv.getMenuItem();
                log.info("*  Пункт меню: " + menuItem);
                // An unknown service id is answered with result 1 and service 0. The connector is
                // then moved through cancel back to load, and no session pack is set.
                if (menuItem == null) {
                    clientInterface.sendEvent(new Event(EventType.SoftwareFault, "html,begin,id-servide=" + idService + " - not found"));
                    log.info("*  Возвращаем ошибку: 1");
                    notifier.onBegin(new BeginResult(1, 0));
                    csController.go2NewState(ConnectorState.cancel);
                    csController.go2NewState(ConnectorState.load);
                    return;
                }
                // Result 0 carries the real service id. The pack passed to the session takes both
                // the service and the commission from the found menu item.
                notifier.onBegin(new BeginResult(0, menuItem.getService().getId()));
                Pack p = new Pack();
                p.setService(menuItem.getService());
                p.setCommission(menuItem.getCommission());
                Session.getInstance().setCorrectPack(p);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
            }
        }

        @Override
        public void onReinit(int idService) {
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.reinit);
                log.info(">======================================================");
                log.info("*  Выбрана реинициализацияоплата, id-service=" + idService);
                // Reinit clears the service selection, payments and unit sets but deliberately
                // keeps currentKeeper.
                menuItem = null;
                payments = null;
                sumPurchase = null;
                cashUnits = null;
                coinUnits = null;
                // money already inserted is kept for the new service
                Keeper keeper = null;
                // The cash manager is disabled only if it was enabled. The keeper it returns
                // replaces currentKeeper only when it holds a non-empty sum, so an empty result
                // never discards money recorded earlier.
                if (enableCashManager) {
                    keeper = cashManager.disable();
                }
                if (keeper != null && keeper.getSum() != null && !keeper.getSum().isEmpty()) {
                    currentKeeper = keeper;
                }
                Session.getInstance().setCurrentKeeper(currentKeeper);
                enableCashManager = false;
                log.info("Текущее состояние кошелька:" + currentKeeper);
                MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
                MenuUtils.processMenu(mv);
                menuItem = mv.getMenuItem();
                log.info("*  Пункт меню: " + menuItem);
                // This is the same recovery as in onBegin, but reported through onReinit.
                if (menuItem == null) {
                    clientInterface.sendEvent(new Event(EventType.SoftwareFault, "html,reinit,id-servide=" + idService + " - not found"));
                    log.info("*  Возвращаем ошибку: 1");
                    notifier.onReinit(new BeginResult(1, 0));
                    csController.go2NewState(ConnectorState.cancel);
                    csController.go2NewState(ConnectorState.load);
                } else {
                    notifier.onReinit(new BeginResult(0, menuItem.getService().getId()));
                }
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(0x1111, ex.getMessage());
            }
        }

    }

    private class LocalBarcodeScannerListener implements BarcodeScannerListener {

        @Override
        public void onData(String barcode) {
            log.info("Отправляю данные от сканера штрихкода: " + barcode);
            notifier.onBarcodeScanner(barcode);
        }
    }

}
