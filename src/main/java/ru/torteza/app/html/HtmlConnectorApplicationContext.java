/*
 * Connects a browser front end, reached through a WebSocket server, to the terminal's payment,
 * cash-acceptance, printing, reporting and update functions. Inbound calls reach LocalConnector
 * through KioskdListener. Each payment step first asks ConnectorStateController for a state
 * change, then works on shared session fields (menuItem, payments, sumPurchase, currentKeeper,
 * enableCashManager), copies the wallet into the Session singleton and answers through
 * InterfaceNotifier. A payment runs load, begin, payment, then finish or cancel, and reinit can
 * carry inserted money over to another service. Service-menu buttons go through
 * ServiceMenuConnector after a login check, and updates are queued with the update system while
 * listeners relay their progress to the browser.
 */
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
import java.util.LinkedList;
import java.util.List;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.session.Payment;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.service.Service;
import i18n.B;
import java.text.MessageFormat;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.queue.ReportResultListener;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.system.util.CheckCollectorPwdHelper;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import ru.torteza.app.html.connector.model.ReferencesAdapter;
import ru.torteza.app.html.connector.utils.CommissionRender;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.system.util.PathUtils;
import ru.torteza.app.state.StateFacade;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import java.text.SimpleDateFormat;
import org.json.JSONObject;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.module.input.advanced.ConnectorAdapter;
import ru.torteza.module.input.advanced.PrinterAdapter;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.OsDetector;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.SimpleFormatter;
import ru.torteza.module.ModuleHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.ServiceType;
import java.util.Random;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.sequence.Sequence;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.system.util.CbcUtil;
import ru.torteza.system.util.PinCodeGenerator;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Appender;
import org.json.JSONArray;
import org.json.JSONException;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.module.input.admin.AdminListener;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.srv.connector.ws.stub.MenuItemStub;
import ru.torteza.srv.connector.ws.stub.MenuStub;
import ru.torteza.srv.connector.ws.stub.PointOptionsStub;
import ru.torteza.srv.connector.ws.stub.ReferencesStub;
import ru.torteza.srv.connector.ws.stub.ServiceTypeStub;
import ru.torteza.system.util.UsersUtil;
import java.util.concurrent.ExecutorService;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.collection.MoneyCollectionInitiator;
import ru.torteza.cash.CashFactory;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.module.input.admin.CashBoxModel;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.system.util.fraud.FraudQueue;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.FileUpdateStore;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateControl;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateSystem;

public class HtmlConnectorApplicationContext
        implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    /**
     * Two log4j loggers. "gui" receives connector lifecycle and browser-side log lines, and "pay"
     * receives the payment trail. The constructor turns off additivity on both, so their lines
     * reach only their own appenders.
     */
    private Logger log;
    private Logger logGui;

    private PrinterQueue printerQueue;
    private ClientInterface clientInterface;
    private WatchDog watchDog;

    /**
     * WebSocket server obtained from its singleton. Outbound messages go through notifier, and
     * inbound ones arrive through the KioskdListener registered on it.
     */
    private WebSocketServer wss;
    /**
     * Receives every browser call. It is created in the constructor after notifier, because its
     * own constructor hands notifier to the state controller.
     */
    private LocalConnector connector;
    /** Обработчик событий в вебе. **/
    private InterfaceNotifier notifier;
    /**
     * Dispatches WebSocket messages to connector and is registered with wss in the constructor.
     */
    private KioskdListener listener;

    /**
     * Payment request from the last onPayment call. processPayment rewrites its list when it
     * splits or distributes sums, and clearSession and onReinit set it to null.
     */
    private Payments payments;

    /**
     * Last terminal state sent by onState. The periodic poll in ContextTerminalStateListener
     * compares fresh states against it.
     */
    private TerminalState currentState;

    /**
     * Commissions of the menu item and of its service, saved by menuItemBackUp before a personal
     * commission replaces them and restored by menuItemRevert.
     */
    private Commission backupcommission1, backupcommission2;
    /**
     * Menu item of the service being paid. It is set by onBegin or onReinit, and onPayment may
     * replace it with a copy carrying a child service id. Most payment methods dereference it
     * without a null check, so they need a successful begin or reinit first.
     */
    private MenuItem menuItem;
    /**
     * Sum the customer asked to pay, raised to the service minimum in onPayment. Null or empty
     * means that whatever is inserted is paid.
     */
    private Sum sumPurchase;
    /**
     * Wallet of the session. It holds either the money taken from the cash manager or the change
     * kept after a finish with saveChange. Each new value is also stored in Session so other
     * components see the same wallet.
     */
    private Keeper currentKeeper;
    /**
     * Banknote and coin units allowed for the current menu item. They are computed in onPayment
     * and reused when onCancel restarts acceptance.
     */
    private Set<CashUnit> cashUnits, coinUnits;

    /**
     * Cash acceptance is driven through enable, current and disable; disable hands back the final
     * wallet.
     */
    private CashManager cashManager;
    /** Модуль карты сдачи. **/
    private HtmlCbcModule cbcModule;
    /**
     * Collection handlers for the banknote and coin boxes. Stack-out steps 0 and 1 and the getcash
     * button call them without a null check, so setCollectionHandlers must run before those are
     * used.
     */
    private MoneyCollectionHandler cashCollectionHandler, coinCollectionHandler;
    /**
     * User set by the last validUser call. It is used for collection records, the service-menu
     * login event and the dealer balance query.
     */
    private ServerUser menuUser;

    /**
     * Service-menu action handler. Its constructor also creates logListener and attaches it to the
     * network log appender.
     */
    private ServiceMenuConnector smc;

    ///// adminpanel data store
    private ValidatorStatus validatorStatus;
    /**
     * Admin-panel status snapshot. The status values below are filled by the observer update
     * methods and read by getStatus, where null means no report yet and is shown as a dash.
     */
    private Integer remoteStatus;
    /**
     * Last printer status; getStatus shows an error when isWork is false.
     */
    private PrinterStatus printerStatus;
    /**
     * Time of the last successful network check. It is set together with errCount = 0.
     */
    private Date lastConnect;
    /**
     * Number of consecutive failed network checks since the last success; null until the first
     * report arrives.
     */
    private Integer errCount;

    /**
     * Buffer of recent network log lines. It is fed by the ViewAppender and read by the logs
     * button.
     */
    private LogListener4Connector logListener;

    /**
     * Amount the customer must insert, including commission, as computed in onPayment. It is sent
     * to the browser there and appears in the onFinish rejection log.
     */
    private Sum sumRequired;
    /**
     * True while the cash manager is accepting money for this session. Code that needs the final
     * wallet calls cashManager.disable only while this is true and then clears it; otherwise it
     * uses currentKeeper as already stored.
     */
    private boolean enableCashManager;

    /**
     * Modem query helper. It may be null, in which case the modeminfo button reports an error.
     */
    private UssdChecker4Connector ussdChecker;
    
    /**
     * Module number chosen by the browser. It is 0 until start sets it to 1, and the
     * terminal-state poll runs its check only while it is 0 or 1.
     */
    private int currentModule;
    
    /** Авторизованный инкассатор. **/
    private ServerUser collectorUser;
    /**
     * True when onPayment replaced the commissions with a personal one. menuItemRevert restores
     * the backups only in that case.
     */
    private boolean setPersonalComm;
    
    /**
     * Listeners told about each module change. It is a HashSet, so adding the same listener twice
     * registers it once.
     */
    private Set<ModuleTypeListener> moduleTypeListeners;

    /**
     * Wires the hardware facades to the browser link. CashManager, PrinterQueue, ClientInterface
     * and JammInformer are required and fail fast with IllegalArgumentException; watchDog and
     * ussdChecker may be null. Order matters: notifier must exist before LocalConnector, which
     * reads it during construction, and the connector must exist before the listener that
     * dispatches to it.
     */
    HtmlConnectorApplicationContext(CashManager cashManager, PrinterQueue printerQueue, ClientInterface clientInterface,
            JammInformer jammInformer, WatchDog watchDog, ScheduledExecutorService scheduler,
            UssdChecker4Connector ussdChecker) {
        if (cashManager == null) throw new IllegalArgumentException("Нуждаюсь в CashManager");
        if (printerQueue == null) throw new IllegalArgumentException("Нуждаюсь в PrinterQueue");
        if (clientInterface == null) throw new IllegalArgumentException("Нуждаюсь в ServerConnector");
        if (jammInformer == null) throw new IllegalArgumentException("Нуждаюсь в JammInformer");

        // With additivity off, these loggers write only to appenders configured for "gui" and
        // "pay" themselves.
        logGui = Logger.getLogger("gui");
        logGui.setAdditivity(false);
        log = Logger.getLogger("pay");
        log.setAdditivity(false);

        logGui.info("Инициализация оборудования");
        this.watchDog = watchDog;
        this.cashManager = cashManager;

        this.printerQueue = printerQueue;
        this.clientInterface = clientInterface;

        // The change-card module is registered as one more cash device, so the cash manager
        // handles it alongside the acceptors.
        cbcModule = new HtmlCbcModule(clientInterface);
        cashManager.addCashDevice(cbcModule);

        logGui.info("Инициализация WebSoketServer");
        // The server is shared through its singleton, so the message listener is added to that
        // shared instance.
        wss = WebSocketServer.getInstance();
        notifier = new InterfaceNotifier(wss);
        connector = new LocalConnector();
        listener = new KioskdListener(connector);
        wss.addMessageListener(listener);

        // Built after connector and notifier because its methods answer through notifier; its
        // constructor sets the outer logListener field.
        smc = new ServiceMenuConnector();

        this.ussdChecker = ussdChecker;
        // The checker writes to the payment log from here on.
        if (this.ussdChecker != null)
            this.ussdChecker.setLog(log);
        
        this.moduleTypeListeners = new HashSet<>();
        
        // Scanned barcodes go to the browser as soon as they arrive, whatever the payment state
        // is.
        BarcodeScanner.getScanner().setListener(new LocalBarcodeScannerListener());
    }

    /**
     * Starts serving the browser and announces module 1 to the registered listeners. Listeners
     * added after this call miss that first notification. Nothing happens when wss is null.
     */
    public void start() {
        if (wss != null) {
            logGui.info("Стартуем коннектор");
            wss.start(8000);
            log.info("Устанавливаем модуль: 1");
            currentModule = 1;
            notifyModuleTypeListeners(currentModule);
        }
    }

    /**
     * Stops the WebSocket server and leaves the session fields as they are.
     */
    public void stop() {
        if (wss != null) {
            logGui.info("Останавливаем коннектор");
            wss.stop();
        }
    }

    /**
     * Module objects are not used by this context. The browser selects modules by number through
     * onSetModule instead.
     */
    @Override
    public void setModule(Module module) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * No module store exists here, so callers receive null.
     */
    @Override
    public ModuleStore getModuleStore() {
        return null;
    }

    public void errorEvent(String comment) {
    }

    /**
     * Network observer callback. A success resets the failure counter to 0 and stamps lastConnect.
     * A failure increments the counter, starting from 1 when no report has come yet. Example:
     * fail, fail, success gives 1, 2, then 0 with a fresh lastConnect.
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

    /**
     * Keeps the latest remote status; getStatus tests it against RemoteStatus.BLOCKED.
     */
    public void update(int remoteStatus) {
        if (this.remoteStatus == null || this.remoteStatus != remoteStatus) {
            this.remoteStatus = remoteStatus;
        }
    }

    /**
     * status must not be null, because equals is called on it. An equal status leaves the stored
     * one in place.
     */
    public void update(DeviceClass deviceClass, PrinterStatus status) {
        if (!status.equals(printerStatus)) {
            printerStatus = status;
        }
    }

    /**
     * The same rule applies as for the printer: status is dereferenced, and only a differing value
     * replaces the stored one.
     */
    public void update(ValidatorStatus status) {
        if (!status.equals(validatorStatus)) {
            validatorStatus = status;
        }
    }

    /**
     * Both targeted menu jumps ignore their argument and call the plain toMainMenu, which does
     * nothing in this context.
     */
    @Override
    public void toMainMenu(int targetId) {
        toMainMenu();
    }

    @Override
    public void toMainMenuGroup(int label) {
        toMainMenu();
    }

    /**
     * Redirects are never offered by this context.
     */
    @Override
    public boolean isCanRedirect() {
        return false;
    }

    /**
     * Returns the LocalConnector instance that handles browser calls.
     */
    public Connector getConnector() {
        return connector;
    }

//<editor-fold defaultstate="collapsed" desc="get">
    public void toMainMenu() {
    }

    public ClientInterface getServerConnector() {
        return clientInterface;
    }

    public PrinterQueue getPrinterQueue() {
        return printerQueue;
    }

    /**
     * FraudQueue, Shell and TaskExecutor are not provided here. Their getters return null, so
     * callers must handle that.
     */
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

    /**
     * Must be called before the stack-out steps or the getcash button use the handlers. Null
     * values are accepted and make the collection buttons do nothing.
     */
    public void setCollectionHandlers(MoneyCollectionHandler cashCollectionHandler, MoneyCollectionHandler coinCollectionHandler) {
        this.cashCollectionHandler = cashCollectionHandler;
        this.coinCollectionHandler = coinCollectionHandler;
    }

    /**
     * Registers a listener for the module changes made by start and onSetModule.
     */
    public void addModuleTyteListener(ModuleTypeListener listener) {
        moduleTypeListeners.add(listener);
    }

    /**
     * Runs the listeners on the caller's thread, in HashSet order, which is unspecified.
     */
    private void notifyModuleTypeListeners(int moduleType) {
        for (ModuleTypeListener mtl : moduleTypeListeners) {
            mtl.onChange(moduleType);
        }
    }

    /////////////////
//Методы ехинтерфейса Connector
    private class LocalConnector implements Connector, WebSocketConnectListener {

        /**
         * Guards the order of browser calls. Payment methods call go2NewState first and stop on
         * WrongMethodInvocation. rollback returns to an earlier state when a step is rejected
         * without ending the session.
         */
        ConnectorStateController csController;

        public LocalConnector() {
            csController = new ConnectorStateController(notifier, this, clientInterface, log);
        }

        /**
         * Handles a page load. If the load transition is refused while a session is active, the
         * session is torn down. onCancel(0) ends an empty session with 0; any other result is
         * followed by onCancel(1), which settles the inserted money as a confirmed cancel. A
         * refused repeat load from the load state is only reported, and the browser still receives
         * the terminal state.
         */
        @Override
        public void onLoad(BrowserInfo browserInfo) {
            // Captured before the transition so the error branch can tell a repeated load apart
            // from a load that arrives mid-session.
            ConnectorState constate = csController.getPrevios();
            try {
                csController.go2NewState(ConnectorState.load);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                if (constate != ConnectorState.load) {
                    log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                    clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                    // 0x1111 is the same value as the 4369 that the other methods send for a
                    // refused transition.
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

        /**
         * Starts a session for a service id. The previous session's data is cleared first, then
         * the menu is searched for the service. An unknown id gets BeginResult(1, 0), and the
         * state is walked through cancel back to load. A known id gets result 0 with the service
         * id, and a Pack with the menu item's service and commission becomes the session pack;
         * later commission calls read the provider fee from that pack.
         */
        @Override
        public void onBegin(String language, int idService) {
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.begin);
                log.info(">======================================================");
                log.info("*  Выбрана оплата, id-service=" + idService);
                // Clearing first drops any wallet still held from an earlier session, including
                // kept change, and marks the cash manager as not accepting.
                clearSession();
                MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
                MenuUtils.processMenu(mv);
                // getMenuItem is null when the search finds no item for the id; that case is
                // handled below.
                menuItem = mv.getMenuItem();
                log.info("*  Пункт меню: " + menuItem);
                if (menuItem == null) {
                    clientInterface.sendEvent(new Event(EventType.SoftwareFault, "html,begin,id-servide=" + idService + " - not found"));
                    log.info("*  Возвращаем ошибку: 1");
                    notifier.onBegin(new BeginResult(1, 0));
                    // The two transitions return the controller to load so the next begin is
                    // accepted.
                    csController.go2NewState(ConnectorState.cancel);
                    csController.go2NewState(ConnectorState.load);
                    return;
                }
                notifier.onBegin(new BeginResult(0, menuItem.getService().getId()));
                // The Pack carries no payments yet; onPayment replaces it with one holding the
                // entered data.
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

        /**
         * Switches the session to another service while keeping the money already inserted.
         * Acceptance is stopped. The wallet it returns replaces currentKeeper only when it holds
         * money; otherwise the earlier currentKeeper stays, for example change kept by a finish
         * with saveChange. The new menu item is looked up as in onBegin, but no new Pack is
         * stored, so the pack from the last begin or payment stays in Session.
         */
        @Override
        public void onReinit(int idService) {
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.reinit);
                log.info(">======================================================");
                log.info("*  Выбрана реинициализацияоплата, id-service=" + idService);
                menuItem = null;
                payments = null;
                sumPurchase = null;
                cashUnits = null;
                coinUnits = null;
                // money already inserted is kept for the new service
                Keeper keeper = null;
                if (enableCashManager) {
                    keeper = cashManager.disable();
                }
                // An empty or missing wallet from the cash manager must not overwrite a wallet
                // that already holds change.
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
                // As in onBegin, an unknown id answers 1 and walks the state back to load. The
                // carried wallet is still in currentKeeper and Session at that point.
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



        /**
         * Takes the customer's payment data and opens cash acceptance. It may swap the menu item
         * for a child service, applies a personal commission to single payments, raises the
         * purchase sum to the service minimum and computes the amount to insert. It then tells the
         * browser, stores a Pack with all payment data in Session and enables the cash manager
         * with the current wallet. A menu item from begin or reinit is required.
         */
        @Override
        public void onPayment(Payments payments) {
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.payment);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора."+ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(4369, ex.getMessage());
                return;
            }
            log.info("*  Начало платежа: "+payments);
            //проверка на принадлежность к дочернему сервису
            HtmlConnectorApplicationContext.this.payments = payments;
            // A differing id means the entered data belongs to another service, and its menu item
            // is looked up. When none exists, the step is refused and the state returns to begin.
            // When the found item lists that id among its service's child services, copies of the
            // item and the service carry the new id, so the shared menu objects keep their own id.
            // Otherwise the item from begin stays.
            if (payments.getIdService()!=menuItem.getService().getId()){
                log.info("*  Введенный номер принадлежит дочернему сервису выбранного пункта меню. "
                        + "Подменяю сервис. Новый сервис: "+payments.getIdService());
                MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(payments.getIdService());
                MenuUtils.processMenu(mv);
                if (mv.getMenuItem()==null){
                    //если в меню такой сервис не найден
                    clientInterface.sendEvent(new Event(EventType.SoftwareFault, 
                        "html,begin,id-servide="+payments.getIdService()+" - not found"));
                    log.info("*  Возвращаю ошибку: 1");
                    notifier.onlyResultCode(1,"payment");
                    csController.rollback(ConnectorState.begin);
                    return;
                } else if (mv.getMenuItem().getService().getChildServices()!=null 
                        && mv.getMenuItem().getService().getChildServices()
                            .contains(payments.getIdService())){
                    Service currentService = new Service(mv.getMenuItem().getService());
                    MenuItem newMenuItem = new MenuItem(mv.getMenuItem());
                    currentService.setId(payments.getIdService());
                    newMenuItem.setService(currentService);
                    menuItem = newMenuItem;
                    log.info("*  Подмена успешна. Новый сервис: "+menuItem.getService().getId());
                }
            }
            //установка персональной комиссии
            setPersonalComm = false;
            // Runs before any personal commission is set, so menuItemRevert can restore the menu's
            // commissions after the session.
            menuItemBackUp();
            // Only the single distribution type gets a personal commission. It is looked up from
            // the first payment's data and set on both the menu item and its service.
            if ("single".equals(payments.getDistributionType())) {
                Commission personal = ProviderHelper.getPersonalCommission(
                        StoreHelper.convertObj(payments.getPayments().get(0).getData()),
                        menuItem.getService().getId(),
                        menuItem.getService().getServiceTypeId());
                if (personal!=null) {
                    log.info("*  Устанавливаю персональную комиссию: "+personal);
                    setPersonalComm = true;
                    menuItem.setCommission(personal);
                    menuItem.getService().setCommission(personal);
                }
            }
            log.info("Комиссия по данному пункту меню: "+menuItem.getCommission());
            log.info("Комиссия по данному сервису: "+menuItem.getService().getCommission());
            //вычисляем минимальную сумму
            Sum minSum = menuItem.getService().getMinSum();
            sumPurchase = payments.getSum();
            log.info("*  Перехожу к экрану оплаты, SumPurchase ="+((sumPurchase==null)?"<не задана>":sumPurchase.toString())
                    +", minimal="+((minSum==null || minSum.isEmpty())?"<не задана>":minSum.toString()));
            // The purchase sum is raised only when both it and a minimum exist and it is below the
            // minimum. Example: a purchase of 50 with a minimum of 100 becomes 100, while 150
            // stays 150. An empty purchase stays empty, meaning whatever is inserted is paid.
            if (minSum==null || sumPurchase==null || sumPurchase.isEmpty() || sumPurchase.compareTo(minSum)>=0) {
                //do nothing
            } else {
                //значит sumPurchase меньше минимума
                log.info("*  Исправляю минимальную сумму платежа");
                sumPurchase=minSum;
                log.info("*  SumPurchase ="+((sumPurchase==null)?"<не задана>":sumPurchase.toString())
                        +", minimal="+((minSum==null || minSum.isEmpty())?"<не задана>":minSum.toString()));
            }
            //необходимую сумму пока не расчитываем
            sumRequired=null;
            //и вычисляей сумму на основании данных первичного платежа
            List<Sum> packSums = getPackSums(payments.getPayments());
            // The amount to insert is chosen in this order. A divided-commission service with no
            // purchase sum uses the sums of a multi-payment pack, or else its divide sum. A given
            // purchase sum is used directly. Otherwise the minimum sum is used below. It stays
            // null when no minimum exists either, and the browser is then sent 0.
            if ( menuItem.getService().isGroupPaymentDividedCommission()
                    && packSums!=null 
                    && (sumPurchase==null || sumPurchase.isEmpty())
                    ) {
                // для сервиса с делением внесенной суммы
                // для платежа с дополнительными платежами
                // платеж без указанной суммы
                sumRequired = CommissionCalculator.calculate(
                    packSums, menuItem.getCommission(),
                    menuItem.getService().getCommission(),
                    new Date(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission()
                    , Session.getInstance().getPack().getProviderFee()); 
            } else if (menuItem.getService().isGroupPaymentDividedCommission()
                    && menuItem.getService().getDivideSum()!=null && !menuItem.getService().getDivideSum().isEmpty()
                    && (sumPurchase==null || sumPurchase.isEmpty())
                    ) {//значит сервис с делением внесенной суммы
                // платеж без указанной суммы
                sumRequired = CommissionCalculator.calculate(
                        minSum, menuItem.getService().getDivideSum(),
                        menuItem.getCommission(),
                        menuItem.getService().getCommission(),
                        new Date(),
                        "CASH",
                        menuItem.isIgnoreMinMaxCommission(), 
                        Session.getInstance().getPack().getProviderFee());
            } else if (sumPurchase!=null && !sumPurchase.isEmpty()){         
                sumRequired = CommissionCalculator.calculate(sumPurchase,
                    menuItem.getCommission(),
                    menuItem.getService().getCommission(),
                    new Date(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission()
                    , Session.getInstance().getPack().getProviderFee()); 
            }
            //если расчитывать еще не с чего - расчитываем как для миниммальной суммы
            if (sumRequired==null && minSum!=null && !minSum.isEmpty()) {
                sumRequired = CommissionCalculator.calculate(minSum,
                    menuItem.getCommission(),
                    menuItem.getService().getCommission(),
                    new Date(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission()
                    , Session.getInstance().getPack().getProviderFee()); 
            }
            if (sumRequired!=null) {
                log.info("*  Сумма необходимая к внесению: "+sumRequired);
            }
            // ожидание внесения суммы
            Date now = new Date();
            // The allowed banknote and coin units are fixed here for the session, and onCancel
            // reuses them when it restarts acceptance.
            cashUnits = PaymentHelper.getAllowedUnits(menuItem, 3, now);
            coinUnits = PaymentHelper.getAllowedUnits(menuItem, 4, now);
            notifier.onlyResultCode(0,"payment");
            // The browser gets a result code and then the amount to insert as text, in that order.
            notifier.onSumRequired(sumRequired==null?"0":sumRequired.toString()); 
            // A wallet carried over by reinit is reused so the earlier money counts toward this
            // payment; otherwise a new one is created.
            if (currentKeeper==null){
                currentKeeper = new Keeper();
            }
            // This Pack holds the data of every payment in the request and replaces the one stored
            // by onBegin.
            Pack p = new Pack();
            p.setService(menuItem.getService());
            p.setCommission(menuItem.getCommission());
            List<Payment> ps = new LinkedList<>();
            for (PaymentData pd: payments.getPayments()){
                Payment pmt = new Payment();
                pmt.setData(StoreHelper.convertObj(pd.getData()));
                ps.add(pmt);
            }
            p.setPayments(ps);
            Session.getInstance().setCorrectPack(p);
            Session.getInstance().setCurrentKeeper(currentKeeper);
            log.info("Влключаем прием купюр. Текущее состояние кошелька: "+currentKeeper);
            // ContextKeeperListener pushes each wallet change to the browser. enableCashManager is
            // set afterwards, which marks that the final wallet must come from
            // cashManager.disable.
            cashManager.enable(currentKeeper,
                    menuItem.getService().getMaxSum(),
                    cashUnits, coinUnits, new ContextKeeperListener(),
                    65535, false);   
            enableCashManager=true;
        }

        /**
         * Ends acceptance and books the payment. With saveChange and a distribute amount, the
         * amount becomes the first payment's sum once canPay accepts it. A rejected amount
         * restores the earlier state, sends process code 6 with the inserted sum and leaves
         * acceptance running. processPayment returns 5 when change stays in the wallet, and only
         * then does the controller stay in finish instead of returning to load.
         */
        @Override
        public void onFinish(boolean saveChange, Integer distribute) {
            try {
                // State before finish, kept for the rollback when the distribution is rejected.
                ConnectorState buf = csController.getPrevios();
                csController.go2NewState(ConnectorState.finish);
                if (saveChange && distribute!=null){
                    if (!canPay(currentKeeper, menuItem.getService(),
                            menuItem.getCommission(),
                            menuItem.getService().getMinSum(),
                            new Sum(distribute),
                            menuItem.isIgnoreMinMaxCommission())){
                        // The logged range runs from the required sum to the lower of the service
                        // maximum and the money inserted. Example: required 110, maximum 15000 and
                        // inserted 500 give the range [110, 500].
                        log.error("*  Сумма распределения платежа = "+new Sum(distribute)
                                +". Сумма распределения некорректна. Допустимый интервал [ "
                                +sumRequired+" , "+new Sum(Math.min(menuItem.getService().getMaxSum().getBasicSum(),
                                        cashManager.current().getSum().getBasicSum()))+" ]");
                        csController.rollback(buf);
                        notifier.onProcess(6, 
                                cashManager.current().getSum());
                        return;
                    } else {
                        log.info("*  Сумма распределения платежа = "+new Sum(distribute)
                                +". Сумма распределения корректна.");
                        //производим распределение
                        payments.getPayments().get(0).setSum(new Sum(distribute));
                        sumPurchase=new Sum(distribute);
                    }
                }
                // The other process codes (0 and 4) are sent to the browser by processPayment
                // itself.
                int result = processPayment(false, saveChange);
                if (result!=5)
                    csController.go2NewState(ConnectorState.load);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора."+ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(4369, ex.getMessage());
            }            
        }

		
		
		/**
		 * Handles a cancel request. Code 0 means the customer has not been asked yet, and any
		 * other code means the cancel was confirmed. Returns 0 when the session ended with an
		 * empty wallet; 2 or 3 when money is present and the inserted sum is below, or at least,
		 * the minimum; the processPayment result after a confirmed cancel with money; or 4369 when
		 * the transition is refused. For 2 and 3 the state rolls back to payment. The same code
		 * goes to the browser.
		 */
		@Override
		public int onCancel(int code) {
			try {
				csController.getPrevios();
		    	csController.go2NewState(ConnectorState.cancel);
			
		    	log.info("*  Отмена платежа с кодом: " + code);
		    	log.info("*  Текущее состояние кошелька: " + currentKeeper);
	            
	            // A running acceptor is read without stopping it, so the checks below see the
	            // money inserted so far.
	            if (enableCashManager) {
	            	currentKeeper = cashManager.current();
	            	Session.getInstance().setCurrentKeeper(currentKeeper);
	            }
	            
				if (code == 0) {
					log.info("*  Диалога с пользователем еще не было");
	                // When money is present on an unconfirmed cancel, the customer is only told
	                // whether it covers the minimum. A service without a minimum always gets 3.
	                if (currentKeeper != null && !currentKeeper.getSum().isEmpty()) {
	                    if (menuItem.getService().getMinSum() != null && !menuItem.getService().getMinSum().isEmpty() &&
	                        !canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission())) {
	                        log.info("*  Вложенная сумма меньше минимально допустимой. Возвращаю CANCEL_SUM_NOT_ENOUGH");
	                        csController.rollback(ConnectorState.payment);
	                        notifier.onCancel(code, 2);
	                        return 2;
	                    } else {
	                        log.info("*  Вложенная сумма достаточна для оплаты сервиса. Возвращаю CANCEL_SUM_ENOUGH");
	                        csController.rollback(ConnectorState.payment);
	                        notifier.onCancel(code, 3);
	                        return 3;
	                    }
	                }
					log.info("*  Проверяем налицие внесенных средств");
	                // The wallet looked empty, so acceptance is stopped to get the final wallet,
	                // because money may have arrived after the earlier read.
	                Keeper tmp = currentKeeper;
	                if (enableCashManager) {
	                	tmp = cashManager.disable();
	                    enableCashManager = false;
	    			}
	                // Still empty: the session ends and any personal commission is undone.
	                if (tmp == null || tmp.getSum().isEmpty()) {
	                    log.info("*  Кошелек пуст. Завершаем сессию");
	                    csController.rollback(ConnectorState.load);
	        			log.info("<======================================================");
	                    menuItemRevert();
	                    notifier.onCancel(code, 0);
	                    return 0;
	                } else {
	                    log.info("*  Кошелек непуст. Возобновляем сессию");
	                    // Money arrived in between, so acceptance restarts with the same units and
	                    // limits, and the customer gets the same 2 or 3 answer as above.
	                    currentKeeper = tmp;
	                    Session.getInstance().setCurrentKeeper(currentKeeper);
	                    cashManager.enable(currentKeeper, menuItem.getService().getMaxSum(), cashUnits, coinUnits, new ContextKeeperListener(), 65535, false);
	                    enableCashManager = true;
	                    if (menuItem.getService().getMinSum() != null && !menuItem.getService().getMinSum().isEmpty() &&
	                        !canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission())) {
	                        log.info("*  Вложенная сумма меньше минимально допустимой. Возвращаю CANCEL_SUM_NOT_ENOUGH");
	                        csController.rollback(ConnectorState.payment);
	                        notifier.onCancel(code, 2);
	                        return 2;
	                    } else {
	                        log.info("*  Вложенная сумма достаточна для оплаты сервиса. Возвращаю CANCEL_SUM_ENOUGH");
	                        csController.rollback(ConnectorState.payment);
	                        notifier.onCancel(code, 3);
	                        return 3;
	                    }
	                }
	                
				} else {
					log.info("*  Диалог с пользователем был. Он подтвердил отмену платежа");
					if (enableCashManager) {
				    	currentKeeper = cashManager.disable();
				    	Session.getInstance().setCurrentKeeper(currentKeeper);
				    	enableCashManager = false;
				    }
	                // A missing wallet is treated as empty.
	                if (currentKeeper == null) {
	                	currentKeeper = new Keeper();
	                }
					if (currentKeeper.getSum().isEmpty()) {
		                log.info("*  Состояние кошелька: " + currentKeeper.getCashSum().getSum());
	                    log.info("*  Кошелек пуст. Карта сдачи не будет выдана. Завершаем сессию");
	                    notifier.onCancel(code, 0);
	                    csController.go2NewState(ConnectorState.load);
	        			log.info("<======================================================");
	                    menuItemRevert();
	                    return 0;
					} else {
						// A confirmed cancel with money runs processPayment in cancel mode, which
						// marks the booking through CbcUtil.cancelOperation. Its result is sent to
						// the browser, and the state returns to load.
						int resultCode = processPayment(true, false);
						notifier.onCancel(code, resultCode);
						csController.go2NewState(ConnectorState.load);
						return resultCode;
					}
				}

			} catch (ConnectorStateController.WrongMethodInvocation e) {
				log.error("Не удалось изменить состояние коннектора." + e.getMessage());
				clientInterface.sendEvent(new Event(EventType.SoftwareFault, e.getMessage()));
				notifier.onError(4369, e.getMessage());
				return 4369;
			}
        }
		
		
		/**
		 * Activates a change card by PIN with a zero sum. The error code of the result goes to the
		 * browser as the cbcActivate reply, and the state stays at cbcactivate. ar.getError() must
		 * not be null.
		 */
		@Override
		public void onCbcActivate(String pincode) {
			try {
				csController.getPrevios();
		    	csController.go2NewState(ConnectorState.cbcactivate);
			} catch (ConnectorStateController.WrongMethodInvocation e) {
				log.error("Не удалось изменить состояние коннектора." + e.getMessage());
				clientInterface.sendEvent(new Event(EventType.SoftwareFault, e.getMessage()));
				notifier.onError(4369, e.getMessage());
				return;
			}

			log.info("*  Выполняю активацию карты сдач\tи");
			ActivationResult ar = cbcModule.activate(pincode, new Sum(0));
			log.info("*  Результат: " + ar);
			notifier.onlyResultCode(ar.getError().getCode(), "cbcActivate");
		}

		
		/**
		 * Relays the cassette-removal flags to the browser unchanged.
		 */
		@Override
		public void onStackOut(int Password, int Cash, int Coin, int Report, int Menu) {

			log.info("Была выдернута кассета. Отправляю уведомление: Password = " + Password + ", Cash = " + Cash + ", Coin = " + Coin + ", Report = " + Report + ", Menu = " + Menu);
			collectorUser = null;// При выдернутой кассете объявляем кассира не авторизованным.
			notifier.onStackOut(Password, Cash, Coin, Report, Menu);
		}

		/**
		 * Accepts a password that names a server user or passes the point password check; only the
		 * first case leaves collectorUser set. A failure is reported as error 43690.
		 */
		@Override
		public void onCollectorPassword(String password) {
			collectorUser = CheckCollectorPwdHelper.getServerUser(password);// Проверка прав кассира.
			if ((collectorUser != null) || (CheckCollectorPwdHelper.checkPwdPoint(password))) {
				log.info("Пароль инкассатора верный");
				notifier.onlyResultCode(0, "collectorpassword");
			} else {
				log.info("Пароль инкассатора неверный");
				notifier.onError(43690, B.get("Collection.password.fail"));
			}
		}

		/**
		 * Runs one step of the collection wizard. Step 0 collects the banknote box and step 1 the
		 * coin box, and both reply at once. Step 2 prints a Z report from memory and step 3 a Z
		 * report; these reply through the listener when the printer finishes. Any other step
		 * number gets no reply.
		 */
		@Override
		public void onStackOutCompletion(int Step) {
			// Converts the report outcome into a stackoutcompletion reply or an error 34952
			// message.
			ReportResultListener RRL = new ReportResultListener() {
				
				/** Результат печати. **/
				@Override
				public void onResult(ReportResult result) {
					if (!result.isError()) {
						notifier.onlyResultCode(0, "stackoutcompletion");
					} else {
						notifier.onError(34952, MessageFormat.format(B.get("Collection.report.result"), result.getMessage(), result.getResult()));
					}
				}
				
				/** Ошибка печати. **/
				@Override
	            public void onFailure(Exception ex) {
					notifier.onError(34952, MessageFormat.format(B.get("Collection.report.failure"), ex));
				}
				
				/** Печать не поддерживается. **/
				@Override
				public void onUnsupport() {
					notifier.onError(34952, B.get("Collection.report.unsupport"));
				}
			};
			if (Step == 0) {
				log.info("Шаг инкассации купюроприемника");
				cashCollectionHandler.onMoneyCollection();
				notifier.onlyResultCode(0, "stackoutcompletion");
			} else if (Step == 1) {
				log.info("Шаг инкассации монетоприемника");
				coinCollectionHandler.onMoneyCollection();
				notifier.onlyResultCode(0, "stackoutcompletion");
			} else if (Step == 2) {
				log.info("Шаг печати отчета");
				getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZMem, RRL));
			} else if (Step == 3) {
				log.info("Шаг закрытия сессии");
				getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZ, RRL));
			}
		}

        //хранение информации о состоянии коннектора


        @Override
        public void onReferences(int version) {
            // Writes the current references to refs.xml in the application home, then tells the
            // browser whether its version is current. The reply is 1 when the client sends version
            // 0 or a version that differs from the terminal's, 0 when they are equal, and error 2
            // when the terminal has version 0 or no references. Example: client 5 and terminal 7
            // give 1. The file is rewritten before the comparison whenever references exist.
            log.info("Запрошены справочники");
            FileWriter fw = null;
            try {
                JAXBContext c = JAXBContext.newInstance(ReferencesAdapter.class);
                Marshaller m = c.createMarshaller();
                StringWriter sw = new StringWriter();
                ReferencesAdapter rs = convert(ReferenceManager.getInstance());
                if (rs != null) {
                    m.marshal(rs, sw);
                    // Removing the root element tags leaves only the inner elements in refs.xml.
                    String refs = sw.toString().replace("<referencesAdapter>", "").replace("</referencesAdapter>", "");
                    // Written explicitly as UTF-8. A write failure is reported as error 2, but the
                    // version reply below is still sent.
                    Writer out = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(PathUtils.getAppHome() + "/refs.xml"), "UTF-8"));
                    try {
                        out.write(refs);
                    } catch (Exception e) {
                        notifier.onError(2, "Ошибка отправки справочников" + e.getMessage());
                        log.error("Ошибка отправки справочников", e);
                    } finally {
                        out.close();
                    }
                    long curentversion = ReferenceManager.getInstance().getVersion();
                    log.info("Текущая версия справочников: " + curentversion);
                    // A client that asks for version 0 always gets 1, even when the terminal's
                    // version is also 0.
                    if (version == 0) {
                        log.info("Была запрошена первоначальная загрузка справочников");
                        notifier.onlyResultCode(1, "refs");
                    } else if (curentversion == 0) {
                        log.info("Нет справочников для отправки");
                        notifier.onError(2, "Нет справочников для отправки");
                    } else if (curentversion == version) {
                        log.info("Запрошеная версия справочников актуальна");
                        notifier.onlyResultCode(0, "refs");
                    } else {
                        log.info("Запрошеная версия справочников неактуальна");
                        notifier.onlyResultCode(1, "refs");
                    }
                } else {
                    log.info("Нет справочников для отправки");
                    notifier.onError(2, "Нет справочников для отправки");
                }
            } catch (Throwable ex) {
                log.error("Ошибка отправки справочников", ex);
                notifier.onError(2, "Ошибка отправки справочников: " + ex.getMessage());
            }
        }

        /**
         * Sends the first payment's data to the server as a demand. A refused demand transition is
         * reported as 4369, but the request is still sent. Fields are sorted by key ignoring case
         * and joined as key=value pairs; keys b=2 and A=1 give A=1;b=2;. The state rolls back to
         * load at the end in every case.
         */
        @Override
        public void onDemandRequest(Payments payments) {
            try {
                csController.go2NewState(ConnectorState.demand);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора." + ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(4369, ex.getMessage());
            }
            try {
                log.info("Send demand request");
                int val = SequenceManager.getValueQuietly("question");
                StringBuilder sb = new StringBuilder();
                List<InputElement> data = payments.getPayments().get(0).getData();
                // The sort reorders the payment's own list, not a copy.
                Collections.sort(data, new Comparator<InputElement>() {
                    @Override
                    public int compare(InputElement o1, InputElement o2) {
                        return o1.getKey().compareToIgnoreCase(o2.getKey());
                    }
                });

                log.info("Sending data: " + data);
                for (InputElement ie : data) {
                    sb.append(ie.getKey()).append("=").append(ie.getValue()).append(";");
                }

                // The service id is narrowed to short, so ids above 32767 wrap to negative values.
                clientInterface.putDemand(new Demand(val, (short) (payments.getIdService()), sb.toString()));
                notifier.onlyResultCode(0, "demandrequest");
            } catch (Exception ex) {
                log.error("Error sending demand request", ex);
                notifier.onError(39321, "Error sending demand request");
            }

            // Load is restored even after a send failure, so the browser can start again.
            csController.rollback(ConnectorState.load);

        }

        /**
         * Renders a template from the application's resources directory and writes the result to
         * resources/_<name> relative to the working directory. A name that resolves outside
         * resources, such as ../x, or a missing template is rejected with error 21845, and so is a
         * null rendering result.
         */
        @Override
        public void onTextInfo(String fname) {
            log.info("Запрос textinfo для файла " + fname);
            Writer out = null;
            try {
                File template = new File(PathUtils.getAppHome(), "resources/" + fname);
                // Canonical paths resolve .. segments and links, so both the template and the
                // output file must lie inside their resources directories.
                if (!isInside(new File(PathUtils.getAppHome(), "resources"), template) || !template.exists()) {
                    throw new Exception("Шаблон с именем " + fname + "не найден");
                }
                if (!isInside(new File("resources"), new File("resources/_" + fname))) {
                    throw new Exception("Шаблон с именем " + fname + "не найден");
                }
                String result = new VSTemplateProcessor(PathUtils.getAppHome()).process("resources/" + fname);
                if (result == null) {
                    throw new Exception("Текстовка не вернулась");
                }
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("resources/_" + fname), "UTF-8"));
                out.write(result);
                // Closing here brings write errors to the catch; the closeQuietly in finally
                // covers the paths where an exception came earlier.
                out.close();
                notifier.onlyResultCode(0, "textinfo");
            } catch (Exception ex) {
                notifier.onError(21845, ex.getMessage());
                log.error(ex);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }

        /**
         * True when file lies below base once both are made canonical. The separator is appended
         * so a sibling with a shared prefix is rejected: with base /app/res, /app/res/a passes but
         * /app/resx/a fails. The base directory itself does not count as inside.
         */
        private boolean isInside(File base, File file) throws IOException {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }

        /**
         * Sends the browser a rendered commission for a service. Data for the personal commission
         * comes from elems, else from the current session's first payment, else an empty map, and
         * the menu item's commission is used when no personal one applies. simple = 0 asks for the
         * SIMPLE rendering, which is allowed only for a simple commission (error 2 otherwise); any
         * other value gets COMMON. A null commission ends as error 21845 through the catch.
         */
        @Override
        public void onCommission(int idService, int simple, List<InputElement> elems) {
            log.info("Запрос комиссии для сервиса id= " + idService + " тип= " + (simple == 0 ? "simple" : "complex"));
            //find menu item
            MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
            MenuUtils.processMenu(mv);
            MenuItem item = mv.getMenuItem();
            log.info(">> check item");
            if (item != null) {
                log.info(">> fill data");
                Map<String, Object> data = null;
                if (elems != null) {
                    data = StoreHelper.convertObj(elems);
                } else {
                    if (payments != null && !payments.getPayments().isEmpty()) {
                        data = StoreHelper.convertObj(payments.getPayments().get(0).getData());
                    } else {
                        data = new HashMap<>();
                    }
                }
                log.info(">> data=" + data);
                log.info(">> item.Service=" + item.getService());
                log.info(">> item.Service.ServiceTypeId=" + (item.getService() != null ? item.getService().getServiceTypeId() : "null2"));
                Commission comm = ProviderHelper.getPersonalCommission(data, item.getService().getId(), item.getService().getServiceTypeId());
                log.info(">> comm=" + comm);
                if (comm == null) {
                    comm = item.getCommission();//there are no additional persone commission
                }
                try {
                    if (comm.isSimple()) {
                        if (simple != 0) {
                            notifier.onCommission(CommissionRender.generate(CommissionRender.COMMON, comm));
                        } else {
                            notifier.onCommission(CommissionRender.generate(CommissionRender.SIMPLE, comm));
                        }
                    } else {
                        if (simple != 0) {
                            notifier.onCommission(CommissionRender.generate(CommissionRender.COMMON, comm));
                        } else {
                            notifier.onError(2, "Некорректный запрос комиссии");
                        }
                    }
                } catch (Exception ex) {
                    notifier.onError(21845, ex.getMessage());
                    log.error(ex);
                }
            } else {
                notifier.onError(1, "Сервис не найден");
            }

        }

        /**
         * Computes a commission breakdown for a sum without touching the session wallet. Forward
         * mode treats sum as the money inserted: a temporary wallet holding it as a change card is
         * passed to the calculator with no purchase sum. Inverse mode treats sum as the amount the
         * payee must receive: the required input is computed first, then evaluated the same way
         * with sum as the purchase sum. Unknown services get error 1. The provider fee comes from
         * the Session pack, which must exist.
         */
        @Override
        public void onCommissionCalc(int idService, int sum, List<InputElement> elems, boolean inverse) {
            log.info("Запрос расчета комиссии для сервиса id= " + idService + ", сумма " + sum);
            //find menu item
            MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
            MenuUtils.processMenu(mv);
            MenuItem item = mv.getMenuItem();
            if (item != null) {
                Map<String, Object> data = null;
                if (elems != null) {
                    data = StoreHelper.convertObj(elems);
                } else {
                    data = new HashMap<>();
                }
                // The lookup uses the same data keys as during a payment, so the browser sees the
                // commission the payment would use.
                Commission comm = ProviderHelper.getPersonalCommission(data, item.getService().getId(), item.getService().getServiceTypeId());
                if (comm == null) {
                    comm = item.getCommission();//there are no additional persone commission
                }
                SumResult res;
                if (inverse) {
                    Sum in = CommissionCalculator.calculate(new Sum(sum), comm, item.getService().getMinComm(),
                            item.getService().getCommission(), new Date(), "CASH", item.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
                    Keeper keeper = new Keeper();
                    keeper.addCashBackCard(new CashBackCard(0, in));
                    res = CommissionCalculator.calculate(in, keeper, comm, item.getService().getMinComm(),
                            item.getService().getCommission(), new Sum(sum),
                            item.getService().getMaxSum(), null, new Date(), "CASH", item.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
                } else {
                    Keeper keeper = new Keeper();
                    keeper.addCashBackCard(new CashBackCard(0, new Sum(sum)));
                    res = CommissionCalculator.calculate(new Sum(sum), keeper, comm, item.getService().getMinComm(),
                            item.getService().getCommission(), null,
                            item.getService().getMaxSum(), null, new Date(), "CASH", item.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
                }
                notifier.onCommissionCalc(res);

            } else {
                notifier.onError(1, "Сервис не найден");
            }
        }

        /**
         * Ping is also a state transition. A refusal is only logged, and the browser gets no reply
         * either way.
         */
        @Override
        public void onPing() {
            try {
                log.debug("ping");
                csController.go2NewState(ConnectorState.ping);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Ошибка ping", ex);
            }
        }

        /**
         * Browser log lines go to the gui logger: level 0 as ERROR, 1 as INFO, anything else as
         * DEBUG.
         */
        @Override
        public void onLog(int level, String message) {
            Level l = Level.DEBUG;
            if (level == 0) {
                l = Level.ERROR;
            } else if (level == 1) {
                l = Level.INFO;
            }
            logGui.log(l, message);
        }

        /**
         * Reports the value that the controller's getPrevios returns.
         */
        public ConnectorState getConnectorState() {
            return csController.getPrevios();
        }



		/**
		 * Runs a pre-payment check of the entered data with the server. A service whose verify
		 * type is neither Verify nor HalfOnline passes at once with Ok. A failed request leaves
		 * the result null, which becomes error 17476 for Verify. HalfOnline is lenient: a failure,
		 * and every answer except NotFound and ProviderPermit, is turned into Ok while keeping the
		 * answer's sum, title, data items and screen type.
		 */
		@Override
		public void onOnline(final int idService, final Map<String, String> data) {
			HtmlConnectorApplicationContext.this.log.info("Проводим онлайн проверку");
			final MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
			MenuUtils.processMenu(mv);
			final MenuItem item = mv.getMenuItem();
			HtmlConnectorApplicationContext.this.log.info("Пункт меню: " + item);
			if (item == null) {
				HtmlConnectorApplicationContext.this.clientInterface.sendEvent(new Event(EventType.SoftwareFault, "html,begin,id-servide=" + idService
					+ " - not found"));
				HtmlConnectorApplicationContext.this.log.info("Возвращаем ошибку: 1");
				HtmlConnectorApplicationContext.this.notifier.onError(1, "Сервис не найден");
				return;
			}
			VerifyResult vresult = null;
			if (item.getService().getVerifyType() == VerifyType.Verify
				|| item.getService().getVerifyType() == VerifyType.HalfOnline) {
				for (final String key : data.keySet()) {
					data.put(key, data.get(key));
				}


				// Пытаемся отправить запрос
				try {
					// Any exception from the exchange is logged and leaves vresult null; the
					// verify-type rules below decide what the browser gets.
					vresult = HtmlConnectorApplicationContext.this.clientInterface.verify(item.getService(), data);
				}
				catch (final Exception ex) {
					HtmlConnectorApplicationContext.this.log.info("Сбой при обмене", ex);
					HtmlConnectorApplicationContext.this.log.error("Сбой при онлайн-запросе" + ex.getMessage());

				}
			}
			else {
				HtmlConnectorApplicationContext.this.notifier.onOnline(idService, new VerifyResult(VerifyResultType.Ok));
				return;
			}

			// Для полуонлайн-проверки сбой и все ответы, кроме NotFound и ProviderPermit, считаются успешными
			if (item.getService().getVerifyType() == VerifyType.HalfOnline) {
				// For HalfOnline a missing answer counts as success.
				if (vresult == null) vresult = new VerifyResult(VerifyResultType.Ok);
				else if (vresult.getResultType() != VerifyResultType.NotFound
					&& vresult.getResultType() != VerifyResultType.ProviderPermit) {
					vresult = new VerifyResult(VerifyResultType.Ok, vresult.getSumPurchase(), vresult.getTitle(), vresult.getDataItems(), vresult.getScreenType());
				}
			}

			// Only a Verify service can still have no result here.
			if (vresult == null) {
				HtmlConnectorApplicationContext.this.log.error("Возвращаю ошибку: 17476");
				HtmlConnectorApplicationContext.this.notifier.onError(17476, "Сбой при онлайн-запрос");
			}
			else {
				HtmlConnectorApplicationContext.this.log.info("Возвращаю результат: " + vresult.getResultType());
				HtmlConnectorApplicationContext.this.notifier.onOnline(idService, vresult);
			}
			HtmlConnectorApplicationContext.this.log.info("Онлайн проверка завершена");
		}

		/**
		 * Reads the terminal state, stores it for the change poll and sends its error code,
		 * warning mask and the controller's state name. A null state is only logged, and
		 * currentState becomes null.
		 */
		@Override
		public void onState() {
			HtmlConnectorApplicationContext.this.currentState = StateFacade.getState();
			if (HtmlConnectorApplicationContext.this.currentState != null) {
				HtmlConnectorApplicationContext.this.log.info("Отправка состояния терминала: "
					+ HtmlConnectorApplicationContext.this.currentState);
				HtmlConnectorApplicationContext.this.notifier.onState(HtmlConnectorApplicationContext.this.currentState.getErrorCode(), HtmlConnectorApplicationContext.this.currentState.getWarningMask(), this.csController.getPrevios().toString());
			}
			else {
				HtmlConnectorApplicationContext.this.log.error("Невозможно получить состояние терминала");
			}
		}

		/**
		 * Maps an event name, ignoring case, to one of fifteen EventType values and forwards it
		 * with the message to the server, replying 0. An unknown name, a null name or a failed
		 * send gives reply 1.
		 */
		@Override
		public void onSendEvent(final String events, final String message) {
			try {
				final String event = events.toLowerCase();
				EventType ev = null;
				if ("start".equals(event)) ev = EventType.Start;
				else if ("softwarefault".equals(event)) ev = EventType.SoftwareFault;
				else if ("numberfault".equals(event)) ev = EventType.NumberFault;
				else if ("servicemenulogin".equals(event)) ev = EventType.ServiceMenuLogin;
				else if ("kkmevent".equals(event)) ev = EventType.KkmEvent;
				else if ("referenceevent".equals(event)) ev = EventType.ReferenceEvent;
				else if ("moneycollection".equals(event)) ev = EventType.MoneyCollection;
				else if ("voidmoneycollection".equals(event)) ev = EventType.VoidMoneyCollection;
				else if ("updatefault".equals(event)) ev = EventType.UpdateFault;
				else if ("promotercontrol".equals(event)) ev = EventType.PromoterControl;
				else if ("searchservice".equals(event)) ev = EventType.SearchService;
				else if ("jamm".equals(event)) ev = EventType.Jamm;
				else if ("calibrationfault".equals(event)) ev = EventType.CalibrationFault;
				else if ("update".equals(event)) ev = EventType.Update;
				else if ("warning".equals(event)) ev = EventType.Warning;
				// Unknown names go to the same reply 1 path as send failures.
				if (ev == null) {
					throw new Exception("Событие не найдено");
				}
				HtmlConnectorApplicationContext.this.log.info("Отсылаю событие на сервер: event - " + event + " message - " + message);
				HtmlConnectorApplicationContext.this.clientInterface.sendEvent(new Event(ev, message));
				HtmlConnectorApplicationContext.this.notifier.onlyResultCode(0, "sendevent");
			}
			catch (final Exception ex) {
				HtmlConnectorApplicationContext.this.log.error("Сбой отправки события: " + ex.getMessage());
				HtmlConnectorApplicationContext.this.notifier.onlyResultCode(1, "sendevent");
			}
		}


        /**
         * Dispatches a service-menu button after checking the login. A failed check, an unknown
         * button or any exception from a handler ends as error 30583 with its message. Most
         * handlers send their own reply, but several, such as the collection, reboot, power-off
         * and report buttons, send nothing on success.
         */
        @Override
        public void onServiceMenu(String login, String password, String button, Map<String, String> params) {
            try {
                log.info("Запрашиваем аутентификацию");
                // Every button, including status and getos, needs valid credentials; validUser
                // throws otherwise.
                smc.validUser(login, password);
                if ("cashmoneycollection".equals(button)) {
                    // Инкассация купюроприемника
                    log.info("Запрошена инкасация купюроприемника");
                    smc.onCashMoneyCollection();
                } else if ("coinmoneycollection".equals(button)) {
                    // Инкассация монетоприемника
                    log.info("Запрошена инкасация монетоприемника");
                    smc.onCoinMoneyCollection();
                } else if ("rebootterminal".equals(button)) {
                    // Перезагрузка терминала
                    log.info("Запрошена перезагрузка терминала");
                    smc.onRebootTerminal();
                } else if ("poweroffterminal".equals(button)) {
                    // Выключение терминала
                    log.info("Запрошено выключение терминала");
                    smc.onPowerOffTerminal();
                } else if ("restartsoftware".equals(button)) {
                    // Перезагрузка софта
                    log.info("Запрошена перезагрузка софта");
                    smc.onRestartSoftware();
                } else if ("closesoftware".equals(button)) {
                    // Выключение софта
                    log.info("Запрошено выключение софта");
                    smc.onCloseSoftware();
                } else if ("testprinter".equals(button)) {
                    // Тест принтера
                    log.info("Запрошен тест принтера");
                    smc.onTestPrinter();
                } else if ("testnetwork".equals(button)) {
                    log.debug("Запрошен тест сети");
                    smc.onTestNetwork();
                } else if ("networkupdate".equals(button)) {
                    log.debug("Запрошено обновление по сети");
                    smc.onNetworkUpdate();
                } else if ("localupdate".equals(button)) {
                    log.debug("Запрошено локальное обновление");
                    smc.localupdate(params.get("param1"));
                } else if ("checkdealerbalance".equals(button)) {
                    // Проверка баланса дилера
                    log.info("Запрошен баланс дилера");
                    smc.onCheckDealerBalance();
                } else if ("startconfig".equals(button)) {
                    // Запуск конфигуратора
                    log.info("Запрошен запуск конфигуратора");
                    smc.onStartConfig();
                } else if ("requestmoneycollections".equals(button)) {
                    // Запрос инкасаций
                    log.info("Запрошены инкасации с сервера");
                    smc.onRequestMoneyCollections();
                } else if ("printmoneycollections".equals(button)) {
                    // Печать отчета инкасации
                    int n = Integer.parseInt(params.get("param1"));
                    // n comes from param1 and must be an integer; a bad value raises
                    // NumberFormatException and ends as error 30583.
                    log.info("Запрошена печать инкасации №" + n);
                    smc.onPrintMoneyCollections(n);
                } else if ("status".equals(button)) {
                    // Запрос статуса
                    log.info("Запрошен статус");
                    smc.getStatus();
                } else if ("xreport".equals(button)) {
                    // Запрос X-отчета
                    log.info("Запрошен X-отчет");
                    smc.onReportX();
                } else if ("zreport".equals(button)) {
                    // Запрос Z-отчета
                    log.info("Запрошен Z-отчет");
                    smc.onReportZ();
                } else if ("zreportservice".equals(button)) {
                    // Запрос сервисного Z-отчета
                    log.info("Запрошен сервисный Z-отчет");
                    smc.onReportZService();
                } else if ("zreportmem".equals(button)) {
                    // Запрос Z-отчета из памяти
                    log.info("Запрошен Z-отчет из памяти");
                    smc.onReportZMem();
                } else if ("reportbyrange".equals(button)) {
                    // Запрос отчета за период
                    log.info("Запрошен отчет из за период");
                    // param1 and param2 are dates in dd.MM.yyyy form, param3 is the detail flag
                    // (any text except true means false), and param4 is passed to the report as
                    // pass.
                    Date start = new SimpleDateFormat("dd.MM.yyyy").parse(params.get("param1"));
                    Date stop = new SimpleDateFormat("dd.MM.yyyy").parse(params.get("param2"));
                    boolean d = Boolean.parseBoolean(params.get("param3"));
                    smc.onReportByRange(start, stop, d, params.get("param4"));
                } else if ("validuser".equals(button)) {
                    // Проверка пользователя
                    log.info("Запрошена проверка пользователя");
                    notifier.onlyResultCode(0, button);
                    // The login already succeeded at the top, so this button only confirms it and
                    // records a ServiceMenuLogin event with the user's login and fio.
                    clientInterface.sendEvent(new Event(EventType.ServiceMenuLogin, "login=" + menuUser.getLogin() + ",fio=" + menuUser.getFio()));
                } else if ("calibrate".equals(button)) {
                    // Вызов калибровщика
                    log.info("Вызвать калибровщик");
                    smc.onCalibrate();
                } else if ("getos".equals(button)) {
                    // Запрос тип ОС
                    log.info("Запрос типа ОС");
                    JSONObject result = new JSONObject();
                    result.put("os", OsDetector.current());
                    notifier.onServiceMenu("getos", result);
                } else if ("logs".equals(button)) {
                    // Запрошены логи
                    log.info("Запрошены логи");
                    smc.onLogs();
                }  else if ("opencontrolpanel".equals(button)) {
                    // Запрошено открытие панели управления
                    log.info("Запрошено открытие панели управления");
                    smc.onOpenControlPanel();
                } else if ("getcash".equals(button)) {
                    // Запрос наличности в терминале (купюры и монеты)
                    log.info("Запрос наличности в терминале");
                    // Needs both collection handlers; a missing one ends as error 30583 through
                    // the catch.
                    smc.getCash(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
                } else if ("testpay".equals(button)) {
                    // Запрос тестовой продажи
                    log.info("Запрос тестовой продажи");
                    smc.onTestPay();
                } else if ("confirm".equals(button)) {
                    // Подтверждение согласия
                    log.info("Подтверждение согласия");
                    smc.confirm(Boolean.parseBoolean(params.get("param1")));
                } else if ("visiblekkm".equals(button)) {
                    // Запрос видимости вкладки KKM
                    log.info("Запрос видимости вкладки KKM");
                    // Authenticates again with the same credentials to decide whether the tab is
                    // visible.
                    smc.visibleKKMPanel(login, password);
                } else if ("modeminfo".equals(button)) {
                    // Запрос информации о модеме
                    log.info("Запрос информации о модеме");
                    smc.onModemInfo();
                }  else
                    throw new Exception("Запрошенная функция отсутствует в сервисном меню");
            } catch (Exception ex) {
                log.error("Ошибка вызова сервисного меню", ex);
                notifier.onError(30583, ex.getMessage());
            }
        }

        /**
         * Reprints a receipt. The server returns the operation for the id and PIN, fixOperation
         * prepares it as a copy, and it is queued for printing before reply 0. A null answer or
         * any failure gives error 26214.
         */
        @Override
        public void onCheckCopy(long idOperation, String pin) {
            log.info("Запрос копии чека: oper=" + idOperation + ",pin=***");
            try {

                Operation op = clientInterface.checkCopy(idOperation, pin);
                log.info("Получен результат: " + op);
                if (op == null) {
                    log.error("Вернулся пустой ответ");
                    notifier.onError(26214, "Ошибка печати копии чека");
                } else {
                    // Runs before printing so the copy carries its service type, point and id1/id2
                    // labels.
                    fixOperation(op);
                    log.info("Views=" + op.getViews() + ", titles=" + 
                            op.getTitles() + ", form=" + op.getForm() + ", point=" + op.getPoint() +
                            ", dealer=" + op.getDealer());
                    printerQueue.print(op);
                    notifier.onlyResultCode(0, "checkcopy");
                }
            } catch (Exception ex) {
                log.error("Ошибка печати копии чека", ex);
                notifier.onError(26214, "Ошибка печати копии чека: " + ex.getMessage());
            }
        }

        /**
         * Replies 0 once printCustom returns; exceptions from it are not caught here.
         */
        @Override
        public void onPrintCustom(String templateName, Map<String, Object> data) {
            log.info("Выполняем печать. Название шаблона: " + templateName);
            PrinterAdapter pa = new PrinterAdapter(getPrinterQueue());
            pa.printCustom(templateName, data);
            notifier.onlyResultCode(0, "printcustom");
        }

        /**
         * Passes a generic request to the server through ConnectorAdapter and returns its
         * response. Failures give error 39321.
         */
        @Override
        public void onOnlineRequest(RequestData data) {
            try {
                log.info("Выполняем запрос: " + data);
                Response<Data> response = (new ConnectorAdapter(clientInterface)).request(data);
                log.info("Ответ на онлайн запрос: " + response);
                notifier.onOnlineRequest(response);
            } catch (Exception ex) {
                log.error("Ошибка при запросе: " + ex.getMessage(), ex);
                notifier.onError(39321, ex.getMessage());
            }
        }

        /**
         * Stores the module number, notifies the listeners and then replies 0. The terminal-state
         * poll works only for modules 0 and 1.
         */
        @Override
        public void onSetModule(int module) {
            log.info("Устанавливаем модуль: " + module);
            currentModule = module;
            notifyModuleTypeListeners(module);
            notifier.onlyResultCode(0, "setmodule");
        }

        /**
         * Answers error 8738 when a browser call could not be handled as a known method.
         */
        @Override
        public void onUnknownMethod() {
            log.info("Сбой при работе с методом");
            notifier.onError(8738, "Сбой при работе с методом");
        }

        @Override
        public void connected() {
            log.info("Browser connect");
        }

        @Override
        public void disconnected() {
            log.info("Browser disconnect");
        }

        
        /**
         * Returns the non-empty sums of a pack in order, or null when there are fewer than two
         * payments or none of them has a sum. Example: sums 100, empty and 50 give [100, 50],
         * while a single payment gives null even when it has a sum. Callers treat null as "not a
         * pack with preset sums".
         */
        private List<Sum> getPackSums(List<PaymentData> payments){
            if(payments==null || payments.size()<2){
                return null;
            }
            List<Sum>  sums = new LinkedList();
            for( PaymentData pd:payments){
                if(pd.getSum()!=null && !pd.getSum().isEmpty()){
                    sums.add(pd.getSum());
                }
            }
            if(sums.isEmpty()){
                return null;            
            }
            return sums;
        }

        /**
         * Saves both commissions on every payment, even when no personal commission follows.
         */
        private void menuItemBackUp(){
            if(menuItem!=null){
                backupcommission1 = menuItem.getCommission(); 
                backupcommission2 = menuItem.getService().getCommission(); 
            }
        }
        
        /**
         * Undo step for menuItemBackUp. setPersonalComm is not cleared, so a repeated call
         * restores the same backups again.
         */
        private void menuItemRevert(){
            if(setPersonalComm){
                log.info("*  Была использована персональная комиссия, возвращаем обычную");
                menuItem.setCommission(backupcommission1);
                menuItem.getService().setCommission(backupcommission2); 
            }else{
                log.info("*  Персональная комиссия не использовалась, ничего не меняю");
            }
        }
        
        /**
         * Prepares a server-returned operation for reprinting as a copy: service type from the
         * menu group, point from references when missing, the copy flag, and id1 and id2 titles
         * and views. For mobile providers, id1 gets the phone-number title and is formatted with
         * the 8(***)***-**** mask. For other providers, missing views take the raw form value and
         * missing titles become empty strings.
         */
        private void fixOperation(Operation op) throws ReferenceException{
            if(op==null)return;
            
            // The operation's service id selects the menu item whose group gives the service type;
            // an unknown id only logs an error and keeps the type as sent.
            MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(op.getService().getId());
            MenuUtils.processMenu(mbsiv);
            if(mbsiv.getMenuItem()!=null){
                log.info(mbsiv.getMenuItem());
                GroupByMenuItemVisitor gbmiv = new GroupByMenuItemVisitor(mbsiv.getMenuItem());
                MenuUtils.processMenu(gbmiv);
                op.setServiceType(gbmiv.getServiceType());
            }else{
                log.error("Menu item by service id " + op.getService().getId() + " not found");
            }
            if(op.getPoint()==null){
                op.setPoint(ReferenceManager.getInstance().getPoint());
            }
            // The copy flag is set on every reprint.
            op.setCopy(true);
            if(op.getService()!=null){
                if(op.getService().getProviderType()==ProviderType.Mobile){
                    Formatter formatter=new SimpleFormatter("8(***)***-****");
                    op.getTitles().put("id1",B.get("Provider.mobile.phone.number"));
                    op.getViews().put("id1",formatter.format(op.getForm().get("id1")));
                    InputElement id1 = op.getInputElements().get("id1");
                    if(id1!=null){
                        id1.setKeyTitle(B.get("Provider.mobile.phone.number"));
                        id1.setValueTitle(formatter.format(op.getForm().get("id1")));
                    }
                }else{
                    if(op.getViews().get("id1")==null){
                        op.getViews().put("id1", op.getForm().get("id1"));
                    }
                    if(op.getTitles().get("id1")==null){
                        op.getTitles().put("id1", "");
                    }
                    if(op.getTitles().get("id2")==null){
                        op.getTitles().put("id2", "");
                    }
                    // An id2 view is added only when the form actually has an id2 value.
                    if(op.getViews().get("id2")==null && op.getForm().get("id2")!=null){
                        op.getViews().put("id2", op.getForm().get("id2"));
                    }
                        
                }
            }

        }
        
        /**
         * Resets the per-session fields and stores the null wallet in Session. The cash manager
         * itself is not touched, only the flag, and the commission backups and setPersonalComm
         * keep their values.
         */
        private void clearSession(){
            menuItem = null;
            payments = null;
            sumPurchase = null;
            currentKeeper = null ;
            Session.getInstance().setCurrentKeeper(currentKeeper);
            cashUnits = null;
            coinUnits= null;
            enableCashManager = false;
        }
        
        /**
         * Builds the single operation for the session: service and commission from menuItem, the
         * given ids and service type, the current wallet, and form, views, titles and input
         * elements from the first payment's fields.
         */
        private Operation createOperation(ServiceType st, int idOperation, int checkNumber) {
            
            Operation operation = new Operation();
            
            operation.setFeHash(PaymentHelper.getFeHash());
            
            operation.setService(menuItem.getService());
            operation.setCommission(menuItem.getCommission());
            operation.setIdOperation(idOperation);
            operation.setCheckNumber(checkNumber);
            operation.setServiceType(st);
            operation.setDate(new Date());

            operation.setDealer(ModuleHelper.getDealer());
            operation.setPoint(ModuleHelper.getPoint());
            operation.setPaymentSystem(ModuleHelper.getPaymentSystem());
            operation.setKeeper(currentKeeper);
            if(payments!=null && payments.getPayments() !=null && !payments.getPayments().isEmpty()) {
                for(InputElement id:payments.getPayments().get(0).getData()){
                    operation.getForm().put(id.getKey(), id.getValue());
                    operation.getViews().put(id.getKey(), id.getValueTitle());
                    operation.getTitles().put(id.getKey(), id.getKeyTitle());
                    operation.getInputElements().put(id.getKey(), id);
                }
            }
            int flags = 0;
            // Bit 0x01 of the warning mask adds FLAG_DOC_NOT_PRINTED, so a mask of 0x03 sets it
            // and 0x02 does not. Fiscal services and online or half-online processing add their
            // own flags the same way.
            if((StateFacade.getState().getWarningMask() & 0x01)>0){
                flags |=Operation.FLAG_DOC_NOT_PRINTED;
            }
            if(menuItem.getService().isFiscalService()){
                flags |=Operation.FLAG_FISCAL_PAYMENT;
            }
            if(menuItem.getService().getProcessingType()==ProcessingType.Online || menuItem.getService().getProcessingType()==ProcessingType.HalfOnline){
                flags|=Operation.FLAG_ONLINE_PAYMENT;
            }
            operation.setFlags(flags);
            return operation;
        }
        
       




        /**
         * Books the session with the server and settles the change. With cancel=true the booking
         * is marked through CbcUtil.cancelOperation and nothing goes to the browser; otherwise
         * acceptance is stopped first. One payment becomes one Operation, several become a
         * GroupOperation with children, and no payments become a cancelled operation for the
         * wallet. Returns 0 on success, 4 on failure or for the no-payments case, and 5 when
         * change is kept in currentKeeper for a later payment.
         */
        private int processPayment(boolean cancel, boolean saveChange) {
            if (cancel) {
                log.info("*  Отменили платеж");
            } else {
                log.info("*  Закончили оплату");
                log.info("*  Завершаем прием средств");
                log.info(
                    "*  Сохранение сдачи: " + (saveChange ? "включено" : "отключено"));
                // The final wallet is taken from the cash manager only when it is still accepting;
                // a cancel arrives with acceptance already stopped by onCancel.
                if (enableCashManager) {
                    currentKeeper = cashManager.disable();
                    Session.getInstance().setCurrentKeeper(currentKeeper);
                    enableCashManager = false;
                }
            }
            log.info("*  Текущее состояние кошелька:  " + currentKeeper +
                     " сумма = " + (currentKeeper != null ? currentKeeper.getSum().getSum() : null));
            // Without a wallet nothing can be booked, so the state returns to load with code 4.
            if (currentKeeper == null) {
                log.error("*  Пустой платеж. Возращаем PAYMENT_ERROR.");
                csController.rollback(ConnectorState.load);
                menuItemRevert();
                if (!cancel) {
                    notifier.onProcess(4,
                                       null);
                }
                return 4;
            }
            int checkNumber = printerQueue.getCheckNumber();
            // With this option set, a payment that has no cash in its wallet reuses the check
            // number of the previous payment, when one exists.
            if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check",
                                                             false)) {
                Operation lp = Session.getInstance().getLastPayment();
                if (currentKeeper.getCashSum().isEmpty() &&
                    lp != null) {
                    checkNumber = lp.getCheckNumber();
                }
            }
            // getIdOperation gives the next operation-id value modulo 16000; the group path below
            // takes the raw sequence value instead.
            int idOperation = new HtmlHelper().getIdOperation();
            log.info("*  id-operation=@@" + idOperation +
                     " чек=##" + checkNumber);
            // Получение типа сервиса

            ServiceType st = null;
            if (menuItem.getService() != null) {
                GroupByMenuItemVisitor stv = new GroupByMenuItemVisitor(menuItem);
                MenuUtils.processMenu(stv);
                st = stv.getServiceType();
            }
            Service srv = menuItem.getService();
            // Result for the whole wallet. It feeds the automatic split below and becomes the
            // group operation's result.
            SumResult sumResult =
                resultPay(currentKeeper,
                          srv,
                          menuItem.getCommission(),
                          menuItem.getService().getMinSum(),
                          sumPurchase,
                          menuItem.isIgnoreMinMaxCommission());
            
            // Если оплата не была распределена (ДивиторСум) распределяем ее на дочерние операции
            Sum divSum = menuItem.getService().getDivideSum();
            Sum os = sumPurchase;
            boolean emptyPayments =
                payments == null || payments.getPayments() == null ||
                payments.getPayments().isEmpty();
            boolean packNotCalculated = true;
            // Automatic split, done only when there is no purchase sum, the service has a divide
            // sum, exactly one payment exists and this is not a cancel. Divided-commission
            // services get one payment per calculated part, each with its own sum and commission,
            // and packNotCalculated is cleared so the group step does not calculate them again.
            if (((os == null) || os.isEmpty()) && divSum != null &&
                !divSum.isEmpty() &&
                !emptyPayments &&
                payments.getPayments().size() == 1 && !cancel) {
                if (srv.isGroupPaymentDividedCommission()) {
                    PaymentData firstPayment = null;
                    List<SumResult> calculateList =
                        calculateList(currentKeeper,
                                      srv, menuItem.getCommission(),
                                      sumPurchase,
                                      menuItem.isIgnoreMinMaxCommission());
                    for (SumResult sr: calculateList) {
                        if (firstPayment == null) {
                            PaymentData payment =
                                payments.getPayments().get(0);
                            payment.setSum(sr.getOut());
                            payment.setSumСomm(sr.getCommission());
                            firstPayment = payment;
                        } else {
                            PaymentData p = new PaymentData();
                            p.setData(firstPayment.getData());
                            p.setSum(sr.getOut());
                            p.setSumСomm(sr.getCommission());
                            payments.getPayments().add(p);
                        }
                    }
                    packNotCalculated = false;
                } else {
                    // Other services are split into parts of divSum: count is total / divSum, plus
                    // one for a remainder, minus the existing first payment. Example: out 250 and
                    // divSum 100 give 2, then 3, then 2 extra payments, all preset to 100. The
                    // group step's sequential fill then trims them to 100, 100 and 50.
                    Sum totalInput = new Sum(sumResult.getOut());
                    log.info("Общая сумма платежа " + totalInput +
                             ", необходимо разделить на суммы: " + divSum);
                    int count =
                        totalInput.getBasicSum() / divSum.getBasicSum();
                    if (!totalInput.divRest(divSum).isEmpty()) {
                        count++;
                    }
                    count--;
                    PaymentData payment = payments.getPayments().get(0);
                    payment.setSum(divSum);
                    for (int i = 0; i < count; i++) {
                        PaymentData payment1 = new PaymentData();
                        payment1.setData(payment.getData());
                        payment1.setSum(divSum);
                        payments.getPayments().add(payment1);
                    }
                    // Any type other than uniform selects the sequential fill in the group step.
                    payments.setDistributionType("consistent");
                }
            }
            // Распределение платежа
            if (payments != null && payments.getPayments() != null &&
                !payments.getPayments().isEmpty()) {
                if (payments.getPayments().size() == 1) { // Обычный
                    if (payments.getPayments().get(0).getSum() != null &&
                        !payments.getPayments().get(0).getSum().isEmpty()) {
                        log.info("*  Установлена сумма платежа: " +
                                 payments.getPayments().get(0).getSum());
                    }
                    Operation operation =
                        createOperation(st, idOperation, checkNumber);
                    // Copy taken before the result and PIN are set; on failure it is sent as a
                    // cancelled operation instead.
                    Operation eroroperation = new Operation(operation);
                    // The final result uses the whole wallet and the purchase sum. Change that is
                    // not kept becomes a PIN with its nominal on the operation, and kept change
                    // becomes a payback in a fresh wallet.
                    if (!cancel) {
                        SumResult sr =
                            CommissionCalculator.calculate(currentKeeper.getSum(),
                                                           currentKeeper,
                                                           menuItem.getCommission(),
                                                           menuItem.getService().getMinComm(),
                                                           menuItem.getService().getCommission(),
                                                           sumPurchase,
                                                           menuItem.getService().getMaxSum(),
                                                           null ,
                                                           new java.util.Date(),
                                                           "CASH",
                                                           menuItem.isIgnoreMinMaxCommission(),
                                                           Session.getInstance().getPack().getProviderFee());
                        log.info("*  Финансовый результат: " +
                                 sr);
                        currentKeeper = new Keeper();
                        if (!saveChange) {
                            if (sr.getChange() != null &&
                                !sr.getChange().isEmpty()) {
                                operation.setPinCode(PinCodeGenerator.generate());
                                operation.setPinCodeNominal(sr.getChange());
                            }
                        } else {
                            if (sr.getChange() != null &&
                                !sr.getChange().isEmpty()) {
                                currentKeeper.addPayback(sr.getChange());
                            }
                        }
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                        operation.setSumResult(sr);
                    } else {
                        CbcUtil.cancelOperation(operation);
                    }
                    try {
                        log.info("*  Провожу операци");
                        // The operation is stored as the last payment before its result is
                        // checked, so the old-check option sees it even when it failed.
                        ProcessingResult result = clientInterface.process(operation);
                        Session.getInstance().setLastPayment(operation);
                        log.info("*  Результат: " +
                                 result);
                        if (result.getType() == ProcessingResultType.Ok) {
                            // On Ok, the server's data items are merged into the operation before
                            // printing, and a missing title defaults to the key.
                            if (result.getDataItems() != null) {
                                for (DataItem di :
                                     result.getDataItems()) {
                                    operation.getForm().put(di.getKey(),
                                                            di.getValue());
                                    operation.getViews().put(di.getKey(),
                                                             di.getValue());
                                    if (operation.getTitles().get(di.getKey()) ==
                                        null) {
                                        operation.getTitles().put(di.getKey(),
                                                                  di.getKey());
                                    }
                                    operation.getInputElements().put(di.getKey(),
                                                                     new InputElement(di.getKey(),
                                                                                      operation.getTitles().get(di.getKey()),
                                                                                      di.getValue(),
                                                                                      di.getValue(),
                                                                                      0));
                                }
                            }
                            log.info("*Результат успешный. Печатаю квитанцию");
                            printerQueue.print(operation);
                            // Kept change ends with code 5, the wallet holding the change and the
                            // state left to onFinish; otherwise the wallet is emptied.
                            if (!cancel && saveChange &&
                                !currentKeeper.getSum().isEmpty()) {
                                log.info("*  Сохраняем сдачу  в размере: " +
                                         currentKeeper.getSum());
                                menuItemRevert();
                                notifier.onProcess(5,
                                                   currentKeeper.getSum());
                                return 5;
                            } else {
                                currentKeeper = new Keeper();
                                Session.getInstance().setCurrentKeeper(currentKeeper);
                            }
                        } else {
                            throw new Exception("Неудалось провести операцию. Результат не ok");
                        }
                    } catch (Exception ex) {
                        // Any failure, including a result other than Ok, sends and prints the
                        // cancelled copy. Errors from that second send are ignored, and the wallet
                        // is reset only when it succeeds.
                        log.info("*  Ошибка проведения",
                                 ex);
                        CbcUtil.cancelOperation(eroroperation);
                        try {
                            clientInterface.process(eroroperation);
                            Session.getInstance().setLastPayment(operation);
                            currentKeeper = new Keeper();
                            Session.getInstance().setCurrentKeeper(currentKeeper);
                        } catch (Exception ex2) {
                        }
                        printerQueue.print(eroroperation);
                        menuItemRevert();
                        if (!cancel) {
                            notifier.onProcess(4,
                                               null);
                        }
                        return 4;
                    }
                } else { // Оплаты пачкой
                    Date date = new Date();
                    GroupOperation go = new GroupOperation();
                    int id =
                        SequenceManager.getValueQuietly("operation-id");
                    // The group check number is random in the range 0 to 31999 unless the
                    // old-check option reuses the last payment's number.
                    int doc = new Random().nextInt(32000);
                    if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check",
                                                                     false)) {
                        Operation lp = Session.getInstance().getLastPayment();
                        if (currentKeeper.getCashSum().isEmpty() &&
                            lp != null) {
                            doc = lp.getCheckNumber();
                        }
                    }
                    go.setFeHash(PaymentHelper.getFeHash());
                    go.setService(menuItem.getService()); 
                    go.setCommission(menuItem.getCommission());
                    go.setIdOperation(id);
                    go.setCheckNumber(doc);
                    go.setSingleCheck(true);
                    go.setKeeper(currentKeeper);
                    go.setDate(date);
                    
                    // Result for the whole wallet; its change and commission are adjusted below.
                    go.setSumResult(sumResult);
                    if (!cancel) {
                        if (menuItem.getService().isGroupPaymentDividedCommission()) {
                            // Per-payment pack results, each part capped by the divide sum or else
                            // the maximum. This is skipped when the automatic split already filled
                            // the sums, and the payments list must have at least as many entries
                            // as there are results.
                            if (packNotCalculated) {
                                log.debug("*  Результат расчета без распределения: " +
                                          sumResult);
                                List<SumResult> srList =
                                    CommissionCalculator.calculatePackForList(currentKeeper.getSum(),
                                                                              currentKeeper,
                                                                              menuItem.getCommission(),
                                                                              menuItem.getService().getMinComm(),
                                                                              menuItem.getService().getCommission(),
                                                                              getPackSums(payments.getPayments()),
                                                                              menuItem.getService().getDivideSum() !=
                                                                              null &&
                                                                              !menuItem.getService().getDivideSum().isEmpty() ?
                                                                              menuItem.getService().getDivideSum() :
                                                                              menuItem.getService().getMaxSum(),
                                                                              null,
                                                                              null,
                                                                              new java.util.Date(),
                                                                              "CASH",
                                                                              menuItem.isIgnoreMinMaxCommission());

                                for (int i = 0; i < srList.size(); i++) {
                                    payments.getPayments().get(i).setSum(srList.get(i).getOut());
                                    payments.getPayments().get(i).setSumСomm(srList.get(i).getCommission());
                                }
                            }
                        } else {
                            Sum sumPays = null;
                            if ("default".equals(payments.getDistributionType()) &&
                                !payments.getSum().isEmpty()) {
                                sumPays = payments.getSum();
                            }
                            log.debug("*  Результат расчета без распределения: " +
                                    sumResult);
                            Sum sum = new Sum(sumResult.getOut());
                            // Non-uniform types fill the payments in order from the outgoing sum.
                            // Each preset sum is taken whole while enough remains, and the payment
                            // that exhausts it gets the rest; out 250 over presets 100, 100, 100
                            // gives 100, 100, 50. Anything left after all presets becomes change
                            // for the default type and is otherwise added to the first payment.
                            // Payments left without a sum are then dropped.
                            if (!"uniform".equals(payments.getDistributionType())) {
                                for (PaymentData p : payments.getPayments()) {
                                    if (p.getSum() == null || p.getSum().isEmpty()) {
                                        continue;
                                    }
                                    if (sum.isEmpty()) {
                                        break;
                                    }
                                    if (sum.compareTo(p.getSum()) > 0) {
                                        sum = sum.sub(p.getSum());
                                    } else {
                                        p.setSum(sum);
                                        sum = new Sum();
                                    }
                                }
                                if (sumResult.getChange() == null) {
                                    sumResult.setChange(new Sum());
                                }
                                if (!sum.isEmpty()) {
                                    if ("default".equals(payments.getDistributionType())) {
                                        sumResult.setChange(sumResult.getChange()
                                                                     .add(sum));
                                    } else {
                                        payments.getPayments()
                                                .get(0)
                                                .setSum(payments.getPayments()
                                                                .get(0)
                                                                .getSum()
                                                                .add(sum));
                                    }
                                }
                                List<PaymentData> newPayments = new LinkedList<PaymentData>();
                                for (PaymentData p : payments.getPayments()) {
                                    if (p.getSum() == null || p.getSum().isEmpty()) {
                                        continue;
                                    }
                                    newPayments.add(p);
                                }
                                payments.setPayments(newPayments);
                            } else {
                                // Uniform splits the outgoing basic sum evenly with integer
                                // division and gives the remainder to the first payment: 1000 over
                                // three payments gives 334, 333, 333.
                                Sum lSum = new Sum(sum.getBasicSum() / payments.getPayments().size());
                                for (PaymentData p : payments.getPayments()) {
                                    p.setSum(lSum);
                                    sum = sum.sub(lSum);
                                }
                                if (!sum.isEmpty()) {
                                    payments.getPayments()
                                            .get(0)
                                            .setSum(payments.getPayments()
                                                            .get(0)
                                                            .getSum()
                                                            .add(sum));
                                }
                            }
                            log.info("*  Финансовый результат: " +
                                    sumResult);
                        }
                        List<ru.torteza.operation.ChildOperation> opers =
                            new LinkedList<ru.torteza.operation.ChildOperation>();
                        // Each payment becomes a child operation with its own copy of the service,
                        // printed under a non-blank name field when one exists, carrying its
                        // fields except keys that start with #.
                        boolean commInChild = false;
                        for (PaymentData p : payments.getPayments()) {
                            Service service = new Service(menuItem.getService());
                            for (InputElement ie : p.getData()) {
                                if ("name".equals(ie.getKey()) &&
                                    ie.getValueTitle() != null &&
                                    !ie.getValueTitle().trim().isEmpty()) {
                                    service.setPrintName(ie.getValueTitle());
                                    break;
                                }
                            }
                            ChildOperation cho =
                                new ChildOperation(service, p.getSum(), p.getSumСomm(),
                                      null, null);
                            // Переносим данные
                            for (InputElement ie : p.getData()) {
                                if (ie.getKey().startsWith("#")) {
                                    continue;
                                }
                                cho.getForm().put(ie.getKey(), ie.getValue());
                                cho.getViews().put(ie.getKey(),
                                                   ie.getValueTitle());
                                cho.getTitles().put(ie.getKey(),
                                                    ie.getKeyTitle());
                                cho.getInputElements().put(ie.getKey(), ie);
                            }
                            opers.add(cho);
                            if (p.getSumСomm() != null &&
                                !p.getSumСomm().isEmpty()) {
                                commInChild = true;
                            }
                        }
                        go.setChildOperations(opers);
                        // The group's form, views, titles and inputs are copied from the first
                        // child, so the child list must not be empty.
                        go.getForm().putAll(opers.get(0).getForm());
                        go.getViews().putAll(opers.get(0).getViews());
                        go.getTitles().putAll(opers.get(0).getTitles());
                        go.getInputElements().putAll(opers.get(0).getInputElements());
                        // When any child carries a commission, the group-level commission is set
                        // to an empty sum.
                        if (commInChild) {
                            go.getSumResult().setCommission(new Sum());
                        }
                        // Change is handled as on the single path: a PIN with its nominal on the
                        // group when not kept, or a payback in a fresh wallet when kept.
                        currentKeeper = new Keeper();
                        if (!saveChange) {
                            if (go.getSumResult().getChange() != null &&
                                !go.getSumResult().getChange().isEmpty()) {
                                go.setPinCode(PinCodeGenerator.generate());
                                go.setPinCodeNominal(go.getSumResult().getChange());
                            }
                        } else {
                            if (go.getSumResult().getChange() != null &&
                                !go.getSumResult().getChange().isEmpty()) {
                                currentKeeper.addPayback(go.getSumResult().getChange());
                            }
                        }
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                    } else {
                        CbcUtil.cancelOperation(go);
                    }
                    go.setDealer(ModuleHelper.getDealer());
                    go.setServiceType(st);
                    log.info("Multi operation pack " + go);
                    // No result is read from sendGroupOperation, and an exception from it leaves
                    // this method.
                    clientInterface.sendGroupOperation(go);
                    Session.getInstance().setLastPayment(go);
                    printerQueue.print(go);
                    if (!cancel && saveChange &&
                        !currentKeeper.getSum().isEmpty()) {
                        menuItemRevert();
                        notifier.onProcess(5,
                                           currentKeeper.getSum());
                        return 5;
                    } else {
                        currentKeeper = new Keeper();
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                    }
                }
            } else {
                // With no payments, the wallet is booked as a cancelled operation and logged as a
                // change-card issue. Send errors are ignored, and the result is always 4.
                Operation operation =
                    createOperation(st, idOperation, checkNumber);
                CbcUtil.cancelOperation(operation);
                log.info("*  Выдаем карту сдачи");
                try {
                    clientInterface.process(operation);
                    Session.getInstance().setLastPayment(operation);
                    currentKeeper = new Keeper();
                    Session.getInstance().setCurrentKeeper(currentKeeper);
                } catch (Exception ex) {
                }
                printerQueue.print(operation);
                menuItemRevert();
                if (!cancel) {
                    notifier.onProcess(4, null);
                }
                return 4;
            }
            log.info("<======================================================");
            menuItemRevert();
            if (!cancel) {
                notifier.onProcess(0,
                                   null);
            }
            return 0;
        }

        private class HtmlHelper {

            // получить id операции
            public int getIdOperation() {
                int id = 0;
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("operation-id");
                    id = seq.next();
                } catch (Exception e) {
                }
                // A failing sequence leaves id at 0. The modulo keeps ids below 16000, so 32001
                // becomes 1.
                return id%16000;
            }

        }



        /**
         * Tells the browser whether distribute is payable from the current wallet, with the
         * inserted, outgoing, commission and change basic sums for it. It needs a session with
         * menuItem and currentKeeper, and a result whose change is not null.
         */
        @Override
        public void onCanDistribute(int sum) {
            Sum distribute = new Sum(sum);
            boolean canPay = canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), distribute, menuItem.isIgnoreMinMaxCommission());
            SumResult sr = resultPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), distribute, menuItem.isIgnoreMinMaxCommission());
            notifier.onCanDistribute(canPay, currentKeeper.getSum().getBasicSum(), sr.getOut().getBasicSum(), sr.getCommission().getBasicSum(), sr.getChange().getBasicSum());
        }

        /**
         * Asks FederalNumberValidator for the service id of a phone number and sends it to the
         * browser, even when it is null.
         */
        @Override
        public void getMobileProvider(String number) {
            Integer serviceId = FederalNumberValidator.getInstance().getProvider(number);
            log.info("Номер сервиса по емкостям: " + serviceId);
            notifier.onMobileService(serviceId);
        }

        /**
         * Payable when the outgoing sum is non-empty and at least min. Example: out 90 with min
         * 100 is false and out 100 is true; with no minimum, any non-empty out passes.
         */
        private boolean canPay(Keeper keeper, Service service, Commission commission, Sum min, Sum operationSum, boolean ignoreMMC) {
            if (keeper == null) {
                return false;
            }
            SumResult sr = resultPay(keeper, service, commission, min, operationSum, ignoreMMC);
            // Payable only when something goes out and the outgoing sum reaches min (zero for a
            // service without a minimum).
            return !sr.getOut().isEmpty() && sr.getOut().compareTo(min == null ? new Sum(0) : min) >= 0;
        }

        /**
         * Computes the payment result for a wallet. A divided-commission service with no operation
         * sum is calculated as a pack from the session's pack sums, in parts of the divide sum (or
         * the maximum when none is set), and needs payments to be set. Every other case uses the
         * plain calculation against the operation sum and the service maximum. Returns null for a
         * null wallet.
         */
        private SumResult resultPay(Keeper keeper, Service service, Commission commission, Sum min, Sum operationSum, boolean ignoreMMC) {
            if (keeper == null) {
                return null;
            }
            if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty())) {
                Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : service.getMaxSum();
                return ru.torteza.app.CommissionCalculator.calculatePack(
                        keeper.getSum(),
                        keeper, commission,
                        service.getMinComm(),
                        service.getCommission(), getPackSums(payments.getPayments()),
                        divSum,
                        service.getMaxSum(),
                        null,
                        new Date(),
                        "CASH",
                        ignoreMMC);
            } else {
                return ru.torteza.app.CommissionCalculator.calculate(
                        keeper.getSum(),
                        keeper,
                        commission,
                        service.getMinComm(),
                        service.getCommission(),
                        operationSum, service.getMaxSum(),
                        null,
                        new Date(),
                        "CASH",
                        HtmlConnectorApplicationContext.this.menuItem.isIgnoreMinMaxCommission(),
                        Session.getInstance().getPack().getProviderFee());
            }
        }

        /**
         * List form of resultPay: per-part results in the pack case, or the single plain result
         * wrapped in an immutable one-element list. processPayment calls it only for a
         * divided-commission service with no purchase sum.
         */
        private List<SumResult> calculateList(Keeper keeper, Service service, Commission commission, Sum operationSum, boolean ignoreMMC) {
            if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty())) {
                Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : service.getMaxSum();
                return ru.torteza.app.CommissionCalculator.calculatePackForList(
                        keeper.getSum(),
                        keeper, commission,
                        service.getMinComm(),
                        service.getCommission(), getPackSums(payments.getPayments()),
                        divSum,
                        service.getMaxSum(),
                        null,
                        new Date(),
                        "CASH",
                        ignoreMMC);
            } else {
                SumResult calculate = ru.torteza.app.CommissionCalculator.calculate(
                        keeper.getSum(),
                        keeper,
                        commission,
                        service.getMinComm(),
                        service.getCommission(),
                        operationSum, service.getMaxSum(),
                        null,
                        new Date(),
                        "CASH",
                        HtmlConnectorApplicationContext.this.menuItem.isIgnoreMinMaxCommission(),
                        Session.getInstance().getPack().getProviderFee());

                return Collections.singletonList(calculate);
            }
        }

        /**
         * Copies the reference data into a ReferencesStub for marshalling; the menu's service
         * types are converted recursively with loadChildTypes. Point options and the menu are
         * copied only when present.
         */
        private ReferencesAdapter convert(ReferenceManager refs) {
            if (refs == null) {
                return null;
            }
            ReferencesStub rs = new ReferencesStub();
            rs.setVersion(refs.getVersion());
            rs.setDealer(refs.getDealer());
            rs.setPoint(refs.getPoint());
            rs.setServiceOptions(refs.getServiceOptions());
            rs.setMenuItemStates(refs.getMenuItemStates());
            rs.setBanners(refs.getBanners());
            rs.setCheckAdvs(refs.getCheckAdvs());
            rs.setAuth(refs.getAuth());
            rs.setUpdateOptions(refs.getUpdateOptions());
            rs.setBank(refs.getBank());
            rs.setPaymentSystem(refs.getPaymentSystem());
            rs.setServerAddresses(refs.getServerAddresses());
            rs.setSecretMenuUsers(refs.getServerUsers());
            rs.setPersonalNumbers(refs.getPersonalNumbers());

            if (refs.getPointOptions() != null) {
                PointOptionsStub pos = new PointOptionsStub(refs.getPointOptions());
                rs.setPointOptions(pos);
            }
            if (refs.getMenu() != null) {
                MenuStub menuStub = new MenuStub();
                menuStub.setIclass(refs.getMenu().getIclass());
                menuStub.setIface(refs.getMenu().getIface());
                if (refs.getMenu().getTypes() != null) {
                    ServiceTypeStub st[] = new ServiceTypeStub[refs.getMenu().getTypes().length];
                    int i = 0;
                    for (ServiceType sts : refs.getMenu().getTypes()) {
                        st[i] = new ServiceTypeStub();
                        loadChildTypes(sts, st[i]);
                        i++;
                    }
                    menuStub.setTypes(st);
                }
                rs.setMenuItems(menuStub);
            }
            log.info("refs=" + rs);
            return new ReferencesAdapter(rs);
        }

        /**
         * Copies one service type and its menu items into stubs and recurses into sub-types, so
         * the depth follows the reference tree. Missing items or sub-types become empty arrays,
         * not null.
         */
        public void loadChildTypes(ServiceType from, ServiceTypeStub to) {
            to.setId(from.getId());
            to.setImage(from.getImage());
            to.setLangs(from.getLangs());
            to.setName(from.getName());
            to.setInvitation(from.getInvitation());
            to.setSortOrder(from.getSortOrder());
            to.setHotkeyPosition(from.getHotkeyPosition());
            to.setScreenType(from.getScreenType());
            to.setDesc(from.getDesc());
            to.setBlocked(from.getBlocked());

            MenuItemStub[] mItems = new MenuItemStub[0];
            if (from.getMenuItems() != null) {
                mItems = new MenuItemStub[from.getMenuItems().length];
                for (int j = 0; j < mItems.length; j++) {
                    mItems[j] = new MenuItemStub();
                    mItems[j].setIdMenuItem(from.getMenuItems()[j].getIdMenuItem());
                    mItems[j].setCommission(from.getMenuItems()[j].getCommission());
                    mItems[j].setHotKey(from.getMenuItems()[j].isHotKey());
                    mItems[j].setVerify(from.getMenuItems()[j].isVerify());
                    mItems[j].setSpecialButton(from.getMenuItems()[j].isSpecialButton());
                    mItems[j].setSortOrder(from.getMenuItems()[j].getSortOrder());
                    mItems[j].setService(from.getMenuItems()[j].getService());
                    mItems[j].setHotkeyPosition(from.getMenuItems()[j].getHotkeyPosition());
                    mItems[j].setFlags(from.getMenuItems()[j].getFlags());
                }
            }

            to.setMenuItems(mItems);
            ServiceTypeStub st[] = new ServiceTypeStub[0];
            if (from.getTypes() != null && from.getTypes().length > 0) {
                st = new ServiceTypeStub[from.getTypes().length];
                int i = 0;
                for (ServiceType sts : from.getTypes()) {
                    st[i] = new ServiceTypeStub();
                    loadChildTypes(sts, st[i]);
                    i++;
                }
            }
            to.setTypes(st);
        }

        /**
         * Cash-manager observer that sends each wallet change to the browser with the outgoing
         * sum, commission, change and whether the wallet can already pay.
         */
        public class ContextKeeperListener implements KeeperObserver {

            @Override
            public void update(Keeper keeper, Sum sum) {
                Session.getInstance().setCurrentKeeper(keeper);
                // The outgoing figures are computed from currentKeeper, while the payable flag and
                // the inserted total use the keeper passed in.
                SumResult currentSumResult = resultPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission());
                if (!keeper.getSum().isEmpty()) {
                    log.info("*  Новое состояние кошелька: " + keeper);
                    log.info("*  Исходящие суммы: " + currentSumResult);
                }
                // A service without a minimum is treated as minimum 0 for the payable flag.
                Sum minSum = menuItem.getService().getMinSum();
                if (minSum == null) {
                    minSum = new Sum(0);
                }
                boolean canPay = canPay(keeper, menuItem.getService(), menuItem.getCommission(), minSum, sumPurchase, menuItem.isIgnoreMinMaxCommission());
                notifier.onChangeSum(canPay, keeper.getSum().toString(), currentSumResult.getOut().toString(),
                        currentSumResult.getCommission().toString(), currentSumResult.getChange().toString(), keeper.getSum().getBasicSum(), currentSumResult.getOut().getBasicSum(), currentSumResult.getCommission().getBasicSum(), currentSumResult.getChange().getBasicSum());
            }

            @Override
            public void notifyNoMoreNeed() {
            }
        }

        /**
         * Polls the terminal state every 10 seconds on its own thread, starting immediately, and
         * sends it again through onState when it differs from the last one sent. Only modules 0
         * and 1 are checked.
         */
        public class ContextTerminalStateListener {

            public ContextTerminalStateListener() {
                ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                service.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        if (currentModule == 0 || currentModule == 1) {
                            if (currentState == null) {
                                // Seeds the reference state when none has been sent yet.
                                currentState = StateFacade.getState();
                            }
                            if (!currentState.equals(StateFacade.getState())) {
                                log.info("Состояние терминала изменилось : " + currentState);
                                onState();
                            }
                        }
                    }
                }, 0, 10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Forwards each scanned barcode to the browser.
     */
    private class LocalBarcodeScannerListener implements BarcodeScannerListener {

        @Override
        public void onData(String barcode) {
            log.info("Отправляю данные от сканера штрихкода: " + barcode);
            notifier.onBarcodeScanner(barcode);
        }
    }

    /**
     * Carries out the service-menu actions requested through onServiceMenu. Results go back
     * through notifier, usually as a JSON object under the button name or as error 30583.
     */
    private class ServiceMenuConnector implements AdminListener {

        /**
         * Guard for incass, read and cleared inside that synchronized method.
         */
        private boolean busy = false;
        /**
         * One updater instance shared by onNetworkUpdate and confirm, so the browser's answer
         * reaches the run that waits for it.
         */
        private NetworkConnectorUpdater ncu = new NetworkConnectorUpdater();

        public ServiceMenuConnector() {
            // The log listener collects lines from the net logger's netview appender, but only
            // when that appender is a ViewAppender; otherwise nothing is attached.
            Appender appender = org.apache.log4j.Logger.getLogger("net").getAppender("netview");
            logListener = new LogListener4Connector(500, 200);
            if (appender instanceof ViewAppender) {
                ViewAppender app = (ViewAppender) appender;
                app.addListener(logListener);
            }
        }

        /**
         * Sets menuUser from UsersUtil.authenticationByMD5 and throws unless the user has a
         * non-empty access list; the exception ends the service-menu call.
         */
        public void validUser(String login, String password) throws Exception {
            menuUser = UsersUtil.authenticationByMD5(login, password);

            if (menuUser != null && menuUser.getAccessList() != null && !menuUser.getAccessList().isEmpty()) {
                log.info("Аутентификация пройдена успешно");
                log.info("Права пользователя: " + menuUser.getAccessList());
            } else {
                throw new Exception("Ошибка авторизации");
            }
        }

        /**
         * The tab is visible only for a user allowed the KKM tab while the printer is a KKM. Any
         * failure is logged without a reply.
         */
        public void visibleKKMPanel(String login, String password) {
            try {
                boolean visible = UsersUtil.canShowTab(UsersUtil.authenticationByMD5(login, password), UsersUtil.TAB_KKM)
                        && getPrinterQueue().getPrinterType() == PrinterType.Kkm;

                log.info("Видимость вкладки KKM = " + visible);
                notifier.onServiceMenu("visiblekkm", new JSONObject().put("visible", visible));
            } catch (Exception ex) {
                log.error(ex);
            }
        }

        /**
         * Prints a test receipt through the KKM: a fixed operation with check 9999, id 123456, one
         * 0.01 unit and a Direct commission labelled 5%, with texts taken from message keys.
         * Printers other than KKM give error 30583.
         */
        public void onTestPay() {
            try {
                if (printerQueue == null || printerQueue.getPrinterType() != PrinterType.Kkm) {
                    throw new Exception(B.get("listener.printer.kkm.error"));
                }
            	Operation operation = new Operation();
                operation.setFeHash(PaymentHelper.getFeHash());
                operation.setCheckNumber(9999);
                operation.setCommission(new Commission(0, "5%", CommissionType.Direct, 5.0, new Sum(0)));
                operation.setIdOperation(123456);
                Keeper keeper = new Keeper();
                keeper.addCash(new CashUnit(0, new Sum(0.01), 3));
                operation.setKeeper(keeper);
                Service service = new Service();
                service.setId(0); 
                service.setName(B.get("listener.printer.doc.service"));
                service.setPrintName(B.get("listener.printer.doc.service"));
                service.setPrintText(B.get("listener.printer.doc.text"));
                service.setProvider(new Dealer(
                        B.get("listener.printer.doc.agent"),
                        B.get("listener.printer.doc.agent.inn"),
                        B.get("listener.printer.doc.agent.address"),
                        B.get("listener.printer.doc.agent.support"),
                        B.get("listener.printer.doc.agent.support-work-time")));
                operation.setService(service);
                operation.setSumResult(new SumResult(
                        new Sum(0.01),
                        new Sum(0d),
                        new Sum(0.01),
                        new Sum(0d),
                        new Sum(0d),
                        new Sum(0),
                        null));

                operation.getForm().put("id1", B.get("listener.printer.doc.number"));
                operation.getTitles().put("id1", B.get("listener.printer.doc.number.title"));
                operation.getViews().put("id1", B.get("listener.printer.doc.number.view"));

                operation.setDealer(new Dealer(
                        B.get("listener.printer.doc.agent"),
                        B.get("listener.printer.doc.agent.inn"),
                        B.get("listener.printer.doc.agent.address"),
                        B.get("listener.printer.doc.agent.support"),
                        B.get("listener.printer.doc.agent.support-work-time")));

                operation.setPoint(new Point(1,
                        B.get("listener.printer.doc.point"),
                        B.get("listener.printer.doc.point.address")));

                printerQueue.print(operation);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                notifier.onError(30583, ex.getMessage());
            }

        }

        /**
         * Sends the buffered network log lines as an array under logs.
         */
        public void onLogs() {
            try {
                JSONObject o = new JSONObject();
                JSONArray logs = new JSONArray(logListener.getLogs());
                o.put("logs", logs);
                notifier.onServiceMenu("logs", o);
            } catch (JSONException ex) {
                log.error("Ошибка при запросе логов", ex);
                notifier.onError(30583, "Ошибка при запросе логов: " + ex.getMessage());
            }

        }

        /**
         * Sends the modem checker's JSON; without a checker the reply is error 30583.
         */
        public void onModemInfo() {
            try {
                if (ussdChecker == null) {
                    throw new Exception("Конфигурация модема не задана");
                }
                JSONObject o = ussdChecker.call();
                notifier.onServiceMenu("modeminfo", o);
            } catch (Exception ex) {
                log.error("Ошибка при запросе информации о модеме", ex);
                notifier.onError(30583, "Ошибка при запросе информации о модеме: " + ex.getMessage());
            }
        }

        /**
         * Converts the two box table models into JSON arrays of rows with columns col1 to col4,
         * banknotes under cash and coins under coin.
         */
        public void getCash(CashBox cashBox, CashBox coinBox) {
            try {
                CashBoxModel cbm1 = new CashBoxModel(CashFactory.getDefaultInstance().getCashUnits(), cashBox.getKeeper(), new String[]{B.get("AdminPanel.cashPanel.table.nominal"), B.get("AdminPanel.cashPanel.table.count"), B.get("AdminPanel.cashPanel.table.sum"), B.get("AdminPanel.cashPanel.table.total")});
                CashBoxModel cbm2 = new CashBoxModel(CashFactory.getDefaultInstance().getCoinUnits(), coinBox.getKeeper(), new String[]{B.get("AdminPanel.cashPanel.table.nominal"), B.get("AdminPanel.cashPanel.table.count"), B.get("AdminPanel.cashPanel.table.sum"), B.get("AdminPanel.cashPanel.table.total")});
                JSONObject result = new JSONObject();
                JSONArray casharr = new JSONArray();
                JSONArray coinarr = new JSONArray();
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

        /**
         * Collects the admin status into JSON: validator, printer and remote states, free disk
         * space, server link, minutes since the last good contact and the queue length.
         */
        public void getStatus() {
            JSONObject o = new JSONObject();
            //состояние купюроприемника
            try {
                String validatorState = null;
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
                    // errCount 0 only follows a success, which also set lastConnect, so it is not
                    // null here; after failures lastConnect may still be null.
                    if (errCount == 0) {
                        conn = B.get("ServiceMenu.status.ok");
                        lastconn = "" + ((new Date().getTime() - lastConnect.getTime()) / 1000 / 60);

                    } else {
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
                // The queue length counts single and group operations together, and a null array
                // counts as 0.
                queue = "" + ((ops == null ? 0 : ops.length) + (gops == null ? 0 : gops.length));
                o.put("queue", queue);
                notifier.onServiceMenu("status", o);
            } catch (JSONException ex) {
                log.error("Ошибка при запросе статуса", ex);
                notifier.onError(30583, "Ошибка при запросе статуса: " + ex.getMessage());
            }
        }

        /**
         * Does nothing while no banknote handler is set; the coin variant below follows the same
         * rule.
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
         * Collects one box. It records user activity and sends a MoneyCollection event. If collect
         * returns a wallet, it numbers the collection from the collection-id sequence (0 when that
         * fails), prints it and sends it with menuUser as the collector. Synchronized so two
         * requests do not interleave.
         */
        private synchronized void incass(CashBox box) {
            if (!busy) {
                UserAction.getInstance().update();
                log.info("Запрос на инкассацию, инициатор: " + MoneyCollectionInitiator.CashInPerson);
                log.info("Инкассируем " + box);
                clientInterface.sendEvent(new Event(EventType.MoneyCollection, MoneyCollectionInitiator.CashInPerson + "," + box.getDeviceClass()));
                Keeper keeper = box.collect();
                if (keeper != null) {
                    int id = 0;
                    try {
                        Sequence seq = SequenceManager.getInstance().getSequence("collection-id");
                        id = seq.next();
                    } catch (Exception ex) {
                        log.error("Ошибка при получении номера инкассации: ", ex);
                    }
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

        /**
         * Reboot and power-off are handed to SafeReboot; neither sends a reply.
         */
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

        /**
         * Leaves an exit flag for the service menu, then ends the process with status 0.
         */
        @Override
        public void onRestartSoftware() {
            log.info("Произвожу перезапуск ПО");
            DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_SERVICE_MENU);
            System.exit(0);
        }

        @Override
        public void onMinimizeSoftware() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Ends the process with status 15 and leaves no exit flag.
         */
        @Override
        public void onCloseSoftware() {
            log.info("Полный останов ПО");
            System.exit(15);
        }

        /**
         * The test print uses an empty collection record with id -1.
         */
        @Override
        public void onTestPrinter() {
            log.info("Тестирую принтер");
            MoneyCollection mc = new MoneyCollection(-1, new Keeper(), DeviceClass.CashAcceptor, null, menuUser);
            printerQueue.print(mc);
        }

        /**
         * Queues an update from a local file. A missing file or a rejected request gives error
         * 30583.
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

        /**
         * Pings the server. Only a success gets a reply; failures are only logged.
         */
        @Override
        public void onTestNetwork() {
            try {
                clientInterface.ping();
                String text = B.get("ServiceMenu.network-test.result", null);
                notifier.onServiceMenu("testnetwork", new JSONObject().put("test", text));
            } catch (Exception ex) {
                log.error("Ошибка при проверке связи", ex);
            }
        }

        /**
         * Ends the process with status 16.
         */
        @Override
        public void onStartConfig() {
            log.info("Запускаю конфигуратор.");
            System.exit(16);
        }

        /**
         * Asks the server for the balance of menuUser's id; it needs a prior login through
         * validUser.
         */
        @Override
        public void onCheckDealerBalance() {
            try {
                notifier.onServiceMenu("checkdealerbalance", new JSONObject().put("balance", clientInterface.getBalance(menuUser.getId())));
            } catch (Exception ex) {
                log.error("Ошибка запроса баланса агента", ex);
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onExitConfigurator() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Runs the network updater on a new single-thread executor, so this call returns while the
         * updater may still be waiting for the confirm answer. shutdown lets the queued run finish
         * and then ends the thread.
         */
        @Override
        public void onNetworkUpdate() {
            try {
                log.info("Проверяем сетевые обновления из меню");

                ExecutorService service = Executors.newSingleThreadExecutor();

                service.execute(ncu);

                service.shutdown();
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
                log.error("Ошибка при выполнении сетевого обновления", ex);
            }
        }

        /**
         * The X and Z report buttons wait for the printer and reply only on failure.
         */
        @Override
        public void onReportX() {
            try {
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

        /**
         * Sends the id, date and sum of each of the server's collections under mmc; failures are
         * only logged.
         */
        public void onRequestMoneyCollections() {
            log.info("\u0417\u0430\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u044e \u0438\u043d\u043a\u0430\u0441\u0441\u0430\u0446\u0438\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
            try {
                JSONObject o;
                MoneyCollection[] mcs = clientInterface.getCollections();
                JSONArray mas = new JSONArray();
                if (mcs != null && mcs.length != 0) {
                    for (MoneyCollection mc : mcs) {
                        o = new JSONObject();
                        o.put("id", mc.getId());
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

        /**
         * Prints a duplicate of the collection with this id. An unknown id prints nothing, and no
         * reply is sent.
         */
        public void onPrintMoneyCollections(int id) {
            log.info("\u0417\u0430\u043f\u0440\u043e\u0448\u0435\u043d\u0430 \u043f\u0435\u0447\u0430\u0442\u044c \u0438\u043d\u043a\u0430\u0441\u0430\u0446\u0438\u0438 id= " + id);
            try {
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

        /**
         * Period report for KKM printers only. The formatted result is sent under report, and
         * failures give error 30583.
         */
        public void onReportByRange(Date dateBegin, Date dateEnd, boolean isDetail, String pass) {
            try {
                if (getPrinterQueue().getPrinterType() != PrinterType.Kkm) {
                    log.error("\u041f\u0440\u0438\u043d\u0442\u0435\u0440 \u043d\u0435 KKM");
                    throw new Exception("\u041f\u0440\u0438\u043d\u0442\u0435\u0440 \u043d\u0435 KKM");
                }
                log.info("\u041e\u0442\u0447\u0435\u0442 \u043f\u043e \u043f\u0435\u0440\u0438\u043e\u0434\u0443: \u0441 " + dateBegin + " \u043f\u043e " + dateEnd);
                ReportResult reportResult = getPrinterQueue().reportAndWait(new ReportByDate(dateBegin, dateEnd, isDetail, pass));
                notifier.onServiceMenu("reportbyrange", new JSONObject().put("report", MessageFormat.format(B.get("ServiceMenu.report.result"), reportResult.getMessage(), reportResult.getResult())));
            } catch (Exception ex) {
                log.error(ex);
                notifier.onError(30583, MessageFormat.format(B.get("ServiceMenu.report.failure"), ex));
            }
        }

        public void onCashManagerControl(boolean payIn) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Runs the first calibration program found: bin/calib under the application home, then
         * bin/calib under the user home, then xic in the user home. If none is found, the reply is
         * error 30583.
         */
        public void onCalibrate() {
            try {
                String cPath = null;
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
                Runtime.getRuntime().exec(cPath);
            } catch (Exception ex) {
                log.error("\u041e\u0448\u0438\u0431\u043a\u0430" + "\u043a\u0430\u043b\u0438\u0431\u0440\u043e\u0432\u043a\u0438", ex);
                notifier.onError(30583, ex.getMessage());
            }
        }

        /**
         * Launches the system control panel command; failures are only logged.
         */
        public void onOpenControlPanel() {
            try {
                log.info("\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u044e \u043f\u0430\u043d\u0435\u043b\u044c \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f");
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
            // true is stored as 1 (accepted) and false as 2 (declined), the values that
            // confirmUpdate waits for.
            if (b) {
                ncu.setConfirm(1);
            } else {
                ncu.setConfirm(2);
            }
        }
    }

    /**
     * Queues a network update built from the reference update options and relays its progress to
     * the browser. Confirmation arrives from the browser through setConfirm.
     */
    public class NetworkConnectorUpdater implements Runnable {
        // 0 - waiting for the answer, 1 - accepted, 2 - declined
        private volatile int confirm;

        public int getConfirm() {
            return confirm;
        }

        public void setConfirm(int confirm) {
            this.confirm = confirm;
        }

        /**
         * Needs a point and update options with a non-empty URL. The request targets the
         * application home and its update folder, and a refusal by the update handler is turned
         * into an error. Every failure becomes error 30583.
         */
        public void run() {
            try {
                Point point = ReferenceManager.getInstance().getPoint();
                UpdateOptions uo = ReferenceManager.getInstance().getUpdateOptions();
                if (point == null || uo == null) {
                    throw new Exception("point not found");
                }
                if (uo.getUpdateUrl() == null || uo.getUpdateUrl().isEmpty()) {
                    throw new Exception("update url is empty ");
                }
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
                if (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
                    throw new Exception("update request reject");
                }
            } catch (Exception ex) {
                notifier.onError(30583, ex.getMessage());
                log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0438 \u0441\u0435\u0442\u0435\u0432\u043e\u0433\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f", ex);
            }
        }

        /**
         * Appends the version and platform, giving <url>/v5/linux/ when OsDetector reports 1 and
         * <url>/v5/windows/ otherwise. A non-empty SystemProp.getUpdateVersion replaces v5.
         */
        private String updateUrl(String url) {
            String version = "v5";
            String v = SystemProp.getUpdateVersion();
            if (v != null && !v.isEmpty()) {
                version = v;
            }
            if (OsDetector.current() == 1) {
                return url + "/" + version + "/linux/";
            } else {
                return url + "/" + version + "/windows/";
            }
        }

        private class LocalGuiUpdateControl implements UpdateControl {
            /**
             * Asks the browser to confirm and polls confirm every 100 ms for up to 10000 ms, which
             * is 100 polls. 1 returns true, while 2, a timeout or an interrupt return false.
             * confirm is reset to 0 first so an earlier answer is not reused.
             */
            public boolean confirmUpdate(int size) {
                try {
                    log.info("Update size=" + size + ", needs to confirm");
                    confirm = 0;
                    int time = 0;
                    notifier.onUpdate("showconfirmupdate", new JSONObject().put("size", size));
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

            /**
             * Allows retries while fewer than 5 errors have occurred: counts 0 to 4 retry, and 5
             * stops.
             */
            public boolean confirmRetry(int errorCount, Exception ex) {
                if (errorCount < 5) {
                    return true;
                } else {
                    return false;
                }
            }

            /**
             * A restart is always allowed.
             */
            public boolean confirmRestart() {
                return true;
            }
        }

        /**
         * Relays every update stage to the browser as an update event, with JSON details for
         * confirm, progress and errors.
         */
        private class LocalUpdateStateListener implements StateListener {
            public void onStart() {
                log.debug("\u041d\u0430\u0447\u0430\u043b\u043e \u043e\u0431\u043d\u043e\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439");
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

    /**
     * Queues an update from a local file with AutoUpdateControl instead of the browser-confirmed
     * control used for network updates.
     */
    public class LocalConnectorUpdater {
        public void checkUpdate(File file) throws Exception {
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
          * Reports only skip, success and errors to the browser; the other stages are silent.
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
