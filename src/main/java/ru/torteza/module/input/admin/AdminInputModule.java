/*
 * Runs the terminal's password-protected service menu. _start shows a login screen, and
 * CommonScreenListener checks the credentials through UsersUtil. On success it stores menuUser and
 * builds the tabbed admin screen with initTabs, where the user's permissions decide which buttons
 * are enabled and the hardware present decides which are visible. LocalAdminListener turns button
 * presses into confirmation dialogs, background Tasks, printer jobs, hopper dispensing or a
 * process exit. The device, network and queue observer callbacks keep the latest status in fields
 * and repaint the states panel on the Swing event thread through updateStates and
 * refreshNetworkInfo, while log4j view appenders feed five log text areas.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.FrameStore;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.application.QueueAgentListener;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.admin.log.LimitLinesDocumentListener;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.admin.panels.CashPanel;
import ru.torteza.module.input.admin.panels.CoffeMachinePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.LogPanel;
import ru.torteza.module.input.admin.panels.MainPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;
import ru.torteza.module.input.ntscoffee.CoffeeMachineUtil;
import ru.torteza.module.input.ntscoffee.FullnessStatusTask;
import ru.torteza.module.input.ntscoffee.FullnessUpdateTask;
import ru.torteza.module.input.ntscoffee.MakeFastDrinkTask;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceLoader;
import ru.torteza.system.util.UsersUtil;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.system.util.os.OsException;

import static ru.torteza.system.util.UsersUtil.*;

public class AdminInputModule extends BaseInputModule implements NetObserver, RemoteStatusObserver, PrinterStatusObserver,
        ValidatorStatusListener, ModuleTypeListener {

    /**
     * Map key under which onFillCoinHopper passes the logged-in menu user to the coin hopper
     * provider.
     */
    public static final String MENU_USER_KEY = "menu-user";

    /**
     * Injected through setCollectionHandlers; initTabs and the collection actions read both boxes
     * from these handlers, so they must be set before the first login.
     */
    private MoneyCollectionHandler cashCollectionHandler;
    private MoneyCollectionHandler coinCollectionHandler;

    private BaseAdminScreen adminScreen;
    private FrameMaximizer frameMaximizer;

    /**
     * Result of the last authentication attempt, which may be null after a failed login; every
     * collection, print and balance action attributes its work to this user.
     */
    private ServerUser menuUser;
    /**
     * Last status reported by each observer callback, kept as null until the first report so
     * updateStates can show "-" instead of a stale OK or error.
     */
    private ValidatorStatus validatorStatus;
    private PrinterStatus printerStatus;
    private Integer remoteStatus;
    /**
     * Time of the most recent successful network report; refreshNetworkInfo turns it into minutes
     * since that report.
     */
    private Date lastConnect;
    /**
     * Null until the first network report, 0 after a success, and otherwise the number of failures
     * in a row since the last success.
     */
    private Integer errCount;
    private CashManager cashManager;

    /**
     * Dark green used for every label in an OK state, while error states use Color.red.
     */
    private Color okColor = new Color(0, 127, 0);
    private MainPanel mainPanel;
    private StatesPanel statesPanel;
    private LogPanel logPanel;

    /**
     * Holds one LogListener for each log view whose appender was found, so login and module-type
     * changes can switch them all together.
     */
    private List<LogListener> loggers;

    private QueueAgentListener queueAgentListener;

    private Environment environment;
    private Locale locale;

    /**
     * Kept in a field because CollectionNominalScreenListener calls back into
     * onCoinMoneyCollection when no single nominal is chosen.
     */
    private LocalAdminListener adminListener;

    /**
     * Builds the admin screen once and keeps references to its main, states and log panels; later
     * logins only rebuild the tabs and reuse these panels.
     */
    public AdminInputModule(ApplicationContext context) {
        super(context);
        adminScreen = new BaseAdminScreen();
        mainPanel = adminScreen.getAdminPanel().getMainPanel();
        statesPanel = adminScreen.getAdminPanel().getStatesPanel();
        logPanel = adminScreen.getAdminPanel().getLogPanel();

        // Each of the five log text areas gets a LimitLinesDocumentListener built with 500, so all
        // of them are treated the same way.
        logPanel.getNetworkLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getCashinLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getPrintLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getModemLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getUpdateLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));

        loggers = new LinkedList<LogListener>();

        // Each log view is wired only when the named log4j logger has the named appender and that
        // appender is a ViewAppender; otherwise its text area stays empty and no listener is
        // added.
        Appender appender = Logger.getLogger("net").getAppender("netview");

        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getNetworkLogTextArea());
            // Listeners start inactive when "loggers.admin.off" is true, which is also the default
            // when the property is missing; initTabs switches them on after login.
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        appender = Logger.getLogger("cashin").getAppender("cashinview");

        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getCashinLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        appender = Logger.getLogger("print").getAppender("printview");

        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getPrintLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        appender = Logger.getLogger("modem").getAppender("modemview");

        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getModemLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        appender = Logger.getLogger("update").getAppender("updateview");

        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getUpdateLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        // The admin listener is attached to the screen here, in the constructor, so button presses
        // reach LocalAdminListener no matter how many times initTabs later rebuilds the tabs.
        adminListener = new LocalAdminListener();

        adminScreen.addListener(adminListener);

        queueAgentListener = new LocalQueueAgentListener();
    }

    /**
     * When the reported module type is 1 and "loggers.admin.off" is set, the log views are
     * switched off again, which undoes the activation that initTabs does after login.
     */
    public void onChange(int moduleType) {
        if (moduleType == 1 &&
                AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true)) {

            for (LogListener ll : loggers) {
                if (ll.isActive()) {
                    ll.setActive(false);
                }
            }

        }
    }

    public void setCollectionHandlers(MoneyCollectionHandler cashCollectionHandler,
                                      MoneyCollectionHandler coinCollectionHandler) {
        this.cashCollectionHandler = cashCollectionHandler;
        this.coinCollectionHandler = coinCollectionHandler;
    }

    public void setFrameMaximizer(FrameMaximizer frameMaximizer) {
        this.frameMaximizer = frameMaximizer;
    }

    public void setCashManager(CashManager cashManager) {
        this.cashManager = cashManager;
    }

    /**
     * Sets up the module for one menu session: it stores the environment and locale that later
     * dialogs and screens need, localizes the log tabs, and shows the login screen. The admin
     * screen itself appears only after a successful login.
     */
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        locale = this.environment.getLocale();

        // Indices 0 to 4 assume the log panel's tabbed pane holds the network, cash-in, print,
        // modem and update tabs in that order, matching the text areas wired in the constructor.
        logPanel.getTabbedPane().setTitleAt(0, B.get("AdminPanel.loggerPanel.net", locale));
        logPanel.getTabbedPane().setTitleAt(1, B.get("AdminPanel.loggerPanel.cashin", locale));
        logPanel.getTabbedPane().setTitleAt(2, B.get("AdminPanel.loggerPanel.print", locale));
        logPanel.getTabbedPane().setTitleAt(3, B.get("AdminPanel.loggerPanel.modem", locale));
        logPanel.getTabbedPane().setTitleAt(4, B.get("AdminPanel.loggerPanel.update", locale));

        //Для аутентификации
        Keyboard keyboard = new Keyboard(
                KeyboardType.Any, Arrays.asList("en", "symb"), KeyboardCase.Lower, true, null);

        // The pattern can only match input with at least six characters of any kind, so "abc12!"
        // fits it and "abc12" does not; login and password share this validator and the same
        // keyboard.
        RegexValidator validator = new RegexValidator(
                Arrays.asList("^(\\W|\\w){6,}"),
                null
        );

        TextField lf = new TextField();
        lf.setId("login");
        lf.setKeyboard(keyboard);
        // Both fields accept at most 20 characters, so the valid range for a login or password is
        // 6 to 20 characters.
        lf.setMaxLength(20);
        lf.setValidator(validator);
        lf.setTitle(B.get("ServiceMenu.auth.login", environment.getLocale()));

        TextField pf = new TextField();
        pf.setId("password");
        pf.setKeyboard(keyboard);
        pf.setMaxLength(20);
        // Only the password field is secure; the login field shows its input as typed.
        pf.setSecure(true);
        pf.setValidator(validator);
        pf.setTitle(B.get("ServiceMenu.auth.password", environment.getLocale()));

        FieldSequence fs = new FieldSequence(Arrays.<IdentityField>asList(lf, pf));
        ScreenDescription sd = new UniScreenDescription("letter");
        sd.setSequence(fs);
        sd.setTitle(B.get("ServiceMenu.auth.title", environment.getLocale()));

        // The "letter" screen comes from a shared store, so init must run before the listener is
        // set and before the screen is shown, each time the menu opens.
        CommonScreen cs = CommonScreenStore.getScreen("letter");
        // Most ScreenInit arguments are null or 0 because this screen takes credentials, not a
        // payment; only the service, dealer, point, locale and note and coin settings come from
        // the environment.
        ScreenInit si = new ScreenInit(
                environment.getMenuItem().getService(), environment.getMenuItem().getCommission(),
                environment.getDealer(), environment.getPoint(), new HashMap<>(), null,
                0, 0, environment.getLocale(), null, null, environment.isPrinterError(),
                environment.getAllowedNotes(), environment.getAllowedCoins(), environment.getDateOfStartPayment(),null,environment.getMenuItem(),
                null);

        try {
            cs.init(sd, si);
            cs.setListener(new CommonScreenListener());
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }

    /**
     * Repaints only when the status changes; by the equals contract the first report always
     * differs from the initial null.
     */
    public void update(ValidatorStatus status) {
        if (!status.equals(validatorStatus)) {
            validatorStatus = status;
            updateStates();
        }
    }

    /**
     * The null check comes first because comparing a null Integer with an int would throw when the
     * value is unboxed.
     */
    public void update(int remoteStatus) {
        if (this.remoteStatus == null || this.remoteStatus != remoteStatus) {
            this.remoteStatus = remoteStatus;
            updateStates();
        }
    }

    /**
     * The device class is not used, so a status from any printer device replaces the stored one.
     */
    public void update(DeviceClass deviceClass, PrinterStatus status) {
        if (!status.equals(printerStatus)) {
            printerStatus = status;
            updateStates();
        }
    }

    /**
     * Records data only and does not repaint; the network labels refresh when refreshNetworkInfo
     * runs, for example after login or from the refresh button. A success also sets lastConnect,
     * which the errCount 0 branch there relies on.
     */
    public void update(boolean netError) {
        if (!netError) {
            errCount = 0;
            lastConnect = new Date();
        } else {
            if (errCount == null) {
                errCount = 1;
            } else {
                errCount++;
            }
        }
    }

    /**
     * Rebuilds the whole tab set for a user: it clears the pane, re-initialises the screen for the
     * locale, and adds tabs in a fixed order of main, coffee, KKM, collection, log, cash, payments
     * and states. The payments tab is always added. It ends by showing the admin screen, so
     * callers do not need to show it again.
     */
    private void initTabs(ServerUser user) {
        JTabbedPane pane = adminScreen.getAdminPanel().getTabbedPane();
        pane.removeAll();
        adminScreen.init(locale);

        // Cash info is refreshed even when the cash tab ends up hidden; this needs both collection
        // handlers to be set.
        adminScreen.getAdminPanel().getCashPanel()
                .setCashInfo(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());

        if (UsersUtil.canShowTab(user, UsersUtil.TAB_MAIN)) {

            MainPanel m = adminScreen.getAdminPanel().getMainPanel();

            pane.addTab(B.get("AdminPanel.mainPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/home.png"), m.getPanel());

            // On the main tab, permissions decide whether a button is enabled, while later lines
            // decide visibility from the hardware present, so a button can be visible but
            // disabled.
            m.getCashMoneyCollection().setEnabled(canShowButton(user, TAB_MAIN, BTN_NOTE_COLLECTION));
            m.getCoinMoneyCollection().setEnabled(canShowButton(user, TAB_MAIN, BTN_COIN_COLLECTION));
            // The per-nominal coin collection and hopper flow-down buttons use the same permission
            // as the full coin collection.
            m.getCoinMoneyCollectionNominal().setEnabled(canShowButton(user, TAB_MAIN, BTN_COIN_COLLECTION));
            m.getFlowDownHopperButton().setEnabled(canShowButton(user, TAB_MAIN, BTN_COIN_COLLECTION));

            m.getTestPrinter().setEnabled(canShowButton(user, TAB_MAIN, BTN_TEST_PRINTER));
            m.getTestNetwork().setEnabled(canShowButton(user, TAB_MAIN, BTN_TEST_NETWORK));
            m.getCheckBalance().setEnabled(canShowButton(user, TAB_MAIN, BTN_CHECK_BALANCE));

            m.getCalibrateButton().setEnabled(canShowButton(user, TAB_MAIN, BTN_CALIBRATE));
            m.getMinimizeSoftware().setEnabled(canShowButton(user, TAB_MAIN, BTN_MINIMIZE_SOFTWARE));
            m.getRestartSoftware().setEnabled(canShowButton(user, TAB_MAIN, BTN_RESTART_SOFTWARE));
            m.getCloseSoftware().setEnabled(canShowButton(user, TAB_MAIN, BTN_CLOSE_SOFTWARE));
            m.getRebootTerminal().setEnabled(canShowButton(user, TAB_MAIN, BTN_REBOOT_TERMINAL));
            m.getPoweroffTerminal().setEnabled(canShowButton(user, TAB_MAIN, BTN_POWEROFF_TERMINAL));
            m.getUpdateButton().setEnabled(canShowButton(user, TAB_MAIN, BTN_UPDATE_BUTTON));
            m.getLocalUpdateButton().setEnabled(canShowButton(user, TAB_MAIN, BTN_LOCAL_UPDATE_BUTTON));
            // The unload button is enabled only when the queue could be read and visible only with
            // the permission; getQueueOperations returns null on a read error.
            m.getUnloadPaymentsButton().setEnabled(getQueueOperations() != null);
            m.getUnloadPaymentsButton().setVisible(canShowButton(user, TAB_MAIN, BTN_UNLOAD_PAYMENTS));

            m.getControlPanelButton().setEnabled(canShowButton(user, TAB_MAIN, BTN_OPEN_CTRL_PANEL));
            m.getStartConfig().setEnabled(canShowButton(user, TAB_MAIN, BTN_START_CONFIG));

            m.getCoinHopperButton().setVisible(Hopper.getDefaultHopper() != null);
            // The flow-down button needs both a default hopper and support for flow-down, so a
            // hopper without that support hides it.
            m.getFlowDownHopperButton().setVisible(Hopper.getDefaultHopper() != null && Hopper.getDefaultHopper().isFlowDownSupported());
            m.getDispenserCollectionButton().setVisible(Cdm.getInstance() != null);
            m.getStartCMSetupButton().setVisible(CoffeeMachineUtil.isCoffeeMachinePresent());
            m.getCoinMoneyCollectionNominal().setVisible(Hopper.getDefaultHopper() != null);
            m.getStartGSM().setVisible(AppDefaults.getInstance().getBooleanProperty("AdminPanel.startGSM.enabled", false));

            // The service Z-report button is hidden by default and shown only when the point
            // attribute "zreport-service-enable" is exactly "true"; a missing point or attribute
            // map keeps it hidden.
            m.getzReportService().setVisible(false);
            if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null) {
                Map<String, String> pointAttributes = environment.getPoint().getAttributes();
                if ("true".equals(pointAttributes.get("zreport-service-enable"))) {
                    m.getzReportService().setVisible(true);
                    String buttonTitle = pointAttributes.get("zreport-service-name");
                    if (StringUtils.isNotBlank(buttonTitle)) {
                        // A custom title is wrapped in html tags so the Swing label renders it as
                        // HTML, for example "Service Z" becomes "<html>Service Z</html>"; a title
                        // that already contains "<html>" is used as it is, and a blank title keeps
                        // the default.
                        if (!buttonTitle.contains("<html>")) {
                            m.getzReportService().getTitleLabel().setText("<html>" + buttonTitle + "</html>");
                        } else {
                            m.getzReportService().getTitleLabel().setText(buttonTitle);
                        }
                    }
                }
            }
        }

        if (CoffeeMachineUtil.isCoffeeMachinePresent()) {
            CoffeMachinePanel m = adminScreen.getAdminPanel().getCoffeePanel();

            pane.addTab(B.get("AdminPanel.coffeMachinePanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/coffee.png"), m.getPanel());
        }

        // When the admin loggers are off by default, opening the menu switches every view on so
        // the log tab shows live output; onChange switches them off again.
        if (AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true)) {
            for (LogListener ll : loggers) {
                if (ll != null) {
                    ll.setActive(true);
                }
            }
        }


        // The KKM tab needs both the permission and a printer queue of type Kkm.
        if (UsersUtil.canShowTab(user, UsersUtil.TAB_KKM)
                && context.getPrinterQueue().getPrinterType() == PrinterType.Kkm) {

            KkmPanel k = adminScreen.getAdminPanel().getKkmPanel();

            pane.addTab(B.get("AdminPanel.kkmPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/cash_register.png"), k.getPanel());

            k.getzReport().setEnabled(canShowButton(user, TAB_KKM, BTN_Z_REPORT));
            k.getxReport().setEnabled(canShowButton(user, TAB_KKM, BTN_X_REPORT));
            k.getzReportMem().setEnabled(canShowButton(user, TAB_KKM, BTN_Z_REPORT_MEM));
            k.getTestSellButton().setEnabled(canShowButton(user, TAB_KKM, BTN_TEST_SELL));
            k.getReportByRangeButton().setEnabled(canShowButton(user, TAB_KKM, BTN_Z_DATE_RANGE));

            k.getTestFiscalServer().setVisible(true);

            // Probes the fiscal server on the calling thread. Only UnsupportedOperationException
            // hides the test button, so any other failure leaves it visible and the test task
            // reports the error when pressed.
            try {

                context.getPrinterQueue().getFiscalServerStatus();

            } catch (Exception ex) {
                if (ex instanceof UnsupportedOperationException) {
                    k.getTestFiscalServer().setVisible(false);
                }
            }
        }

        if (Cdm.getInstance() != null) {
        }

        // The collection, log, cash and states tabs are each gated only by the user's tab
        // permission.
        if (UsersUtil.canShowTab(user, UsersUtil.TAB_COLLECTION)) {
            pane.addTab(B.get("AdminPanel.collectionPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/edit-copy.png"), adminScreen.getAdminPanel().getCollectionPanel().getPanel());
        }

        if (UsersUtil.canShowTab(user, UsersUtil.TAB_LOG)) {
            pane.addTab(B.get("AdminPanel.logPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/logs.png"), adminScreen.getAdminPanel().getLogPanel());
        }

        if (UsersUtil.canShowTab(user, UsersUtil.TAB_CASH)) {
            CashPanel c = adminScreen.getAdminPanel().getCashPanel();
            pane.addTab(B.get("AdminPanel.cashPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/cash.png"), c.getPanel());

            // Cash-tab buttons check the same button permissions as the main tab, but under
            // TAB_CASH, so a user can be allowed a collection on one tab and not the other.
            c.getCashMoneyCollection().setEnabled(canShowButton(user, TAB_CASH, BTN_NOTE_COLLECTION));
            c.getCoinMoneyCollection().setEnabled(canShowButton(user, TAB_CASH, BTN_COIN_COLLECTION));
        }

        pane.addTab(B.get("AdminPanel.paymentsPanel.TabConstraints.tabTitle", locale),
                ResourceLoader.getIcon("/icon/x48/payments.png"), adminScreen.getAdminPanel().getPaymentsPanel().getPanel());

        if (UsersUtil.canShowTab(user, UsersUtil.TAB_STATES)) {
            pane.addTab(B.get("AdminPanel.statesPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/hwinfo.png"), adminScreen.getAdminPanel().getStatesPanel().getPanel());
        }

        context.showScreen(adminScreen);
    }

    /**
     * Returned to the caller that delivers queue snapshots; it is created once in the constructor
     * and keeps its own last-size state.
     */
    public QueueAgentListener getQueueAgentListener() {
        return queueAgentListener;
    }

    /**
     * Shows the existing admin screen again without rebuilding the tabs, so the permissions stay
     * as they were at the last initTabs call.
     */
    protected void _restore() {
        context.showScreen(adminScreen);
    }

    public void errorEvent(String comment) {
    }

    //AdminListener

    private class LocalAdminListener implements AdminListener {

        /**
         * Runs the banknote collection for the current menu user and then refreshes both box
         * summaries on the cash panel; with no cash handler set it does nothing.
         */
        public void onCashMoneyCollection() {
            if (AdminInputModule.this.cashCollectionHandler != null) {
                AdminInputModule.this.cashCollectionHandler.onMoneyCollection(menuUser);

                AdminInputModule.this.adminScreen.getAdminPanel().getCashPanel()
                        .setCashInfo(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
            }
        }

        /**
         * cancel(null) leaves the module; the next opening of the service menu goes through the
         * login again.
         */
        public void onExitConfigurator() {
            log.info("Вышли в главное меню");
            cancel(null);
        }

        /**
         * X, Z and Z-from-memory reports run as ReportTask objects on the task executor, so the UI
         * thread does not wait for the printer.
         */
        public void onReportX() {
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportX, context));
        }

        public void onReportZ() {
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportZ, context));

        }

        public void onReportZMem() {
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportZMem, context));
        }

        /**
         * Prints one service Z-report document for each stored snapshot, in storage order. An
         * empty storage only shows an error dialog, and any exception is logged and swallowed, so
         * documents already queued before the failure stay queued.
         */
        public void onReportZService() {
            try {
                ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
                log.info("onReportZService: Всего Сервисных z-отчётов: " + storage.getSnapshots().size());
                if (storage.getSnapshots().size() == 0) {
                    log.info("No Snapshots of service z-report");
                    DialogScreen dlg = ComponentFactory.getInstance()
                            .createDialog(DialogType.Error, B.get("AdminPanel.zreport.empty", environment.getLocale()), 10, DC.cases(1), UserCase.Ok);
                    context.showDialog(dlg);
                } else {

                    // Running totals make each document carry the sums of all snapshots up to and
                    // including itself; with snapshot sums of 100 and 250, the first document gets
                    // resultsum 100 and the second 350, and counts add up the same way.
                    Sum historySum = new Sum(0);
                    int historyCount = 0;

                    for (int i = 0; i < storage.getSnapshots().size(); i++) {
                        ServiceZReportStorage.ServiceZReportSnapshot snap = storage.getSnapshots().get(i);
                        historySum = historySum.add(snap.getAllCurrentSum());
                        historyCount += snap.getAllCurrentCount();

                        CustomData doc = new CustomData();
                        doc.setTemplate("service-z-report");
                        doc.setCustomData(new HashMap<>());
                        // Point attributes go in first, so the fixed keys, the snapshot map and
                        // finally resultsum and resultcount overwrite any point attribute with the
                        // same name.
                        if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null) {
                            doc.getCustomData().putAll(environment.getPoint().getAttributes());
                        }
                        doc.getCustomData().put("zreportdate", snap.getCreatedDate().toString());
                        doc.getCustomData().put("user", menuUser);
                        doc.getCustomData().put("coinboxkeeper", coinCollectionHandler.getBox().getKeeper());
                        doc.getCustomData().put("cashboxkeeper", cashCollectionHandler.getBox().getKeeper());
                        doc.getCustomData().putAll(snap.toMap());
                        doc.getCustomData().put("resultsum", historySum);
                        doc.getCustomData().put("resultcount", historyCount);
                        log.info("doc.getCustomData() = " + (doc != null && doc.getCustomData() != null ? doc.getCustomData().toString() : ""));

                        context.getPrinterQueue().printCustomDocument(doc);
                    }
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
                log.error("onReportZService.exception = " + Arrays.toString(ex.getStackTrace()));
            }
        }

        /**
         * The confirmation dialog defaults to Cancel; only an explicit Ok triggers SafeReboot, and
         * any other answer just logs the refusal.
         */
        public void onRebootTerminal() {
            log.info("Перезагрузка терминала. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("ServiceMenu.reboot.confirm", locale), 15,
                    DC.cases(2, locale),
                    UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил перезагрузку");
                        SafeReboot.getInstance().reboot();
                    } else {
                        log.info("Пользователь отменил перезагрузку");
                    }
                }
            });

            context.showDialog(dialog);
        }

        public void onRestartSoftware() {
            log.info("Закрытие ПО. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("ServiceMenu.restart.confirm", locale), 15,
                    DC.cases(2, locale),
                    UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {

                    if (userCase == UserCase.Ok) {
                        // The exit flag is written before System.exit, because nothing after the
                        // exit call runs; restart exits with status 0, close with 15 and the
                        // configurator with 16, so the three paths leave different statuses.
                        DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_SERVICE_MENU);
                        log.info("Пользователь подтвердил закрытие ПО");
                        System.exit(0);
                    } else {
                        log.info("Пользователь отменил закрытие ПО");
                    }
                }
            });

            context.showDialog(dialog);
        }

        public void onConnect() {

        }

        /**
         * The maximizer is marked minimized before the frame is iconified; onStartGSM,
         * onOpenControlPanel and onStartCMSetup follow the same order.
         */
        public void onMinimizeSoftware() {
            if (frameMaximizer != null) {
                frameMaximizer.setMinimized(true);
            }

            FrameStore.getFrame().setState(JFrame.ICONIFIED);
        }

        /**
         * Runs the coin collection and, when a default hopper exists, asks where to dispense. The
         * keeper is read before onMoneyCollection runs, and that same object is the one handed to
         * the hopper's clear call.
         */
        public void onCoinMoneyCollection() {
            final Keeper keeper = coinCollectionHandler.getBox().getKeeper();
            if (coinCollectionHandler != null) {
                coinCollectionHandler.onMoneyCollection(menuUser);

                adminScreen.getAdminPanel().getCashPanel()
                        .setCashInfo(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
            }

            if (Hopper.getDefaultHopper() != null) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Question,
                        B.get("ServiceMenu.collection.dispense.select", locale),
                        20, DC.cases(16, locale), UserCase.Cancel);
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        try {
                            // Ok clears on top. Every other answer, including Cancel, clears on bottom.
                            if (userCase == UserCase.Ok) {
                                log.info("Dispense on top");
                                // Each dispense uses a new DispenseAdapter(false); a
                                // HopperException shows its message in an error dialog, while an
                                // IOException is only logged.
                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), Hopper.DEST_TOP, keeper);
                            } else {
                                log.info("Dispense on bottom");
                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), Hopper.DEST_BOTTOM, keeper);
                            }
                        } catch (HopperException ex) {
                            log.error(ex, ex);
                            DialogScreen d = ComponentFactory.getInstance().createDialog(
                                    DialogType.Error,
                                    MessageFormat.format(B.get("ServiceMenu.collection.dispense.failure", locale), ex.getMessage()),
                                    15, DC.cases(8, locale), UserCase.Ok);
                            context.showDialog(d);
                        } catch (IOException ex) {
                            log.error(ex, ex);
                        }
                    }
                });
                context.showDialog(dialog);
            }
        }

        /**
         * Lets the user collect a single coin nominal. An empty keeper only shows an info dialog.
         * Otherwise it builds a selector screen whose choice is handled by
         * CollectionNominalScreenListener.
         */
        public void onCoinMoneyCollectionNominal() {
            final Keeper keeper = coinCollectionHandler.getBox().getKeeper();

            if (keeper.getSum().isEmpty()) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        B.get("ServiceMenu.collection.keeper.empty", locale),
                        15, DC.cases(8, locale), UserCase.Cancel);

                context.showDialog(dialog);

                return;
            }

            SelectorField sf = new SelectorField();
            sf.setId("nominal");
            sf.setTitle(B.get("ServiceMenu.collection.nominal.title", environment.getLocale()));
            sf.setHelp(B.get("ServiceMenu.collection.nominal.help", environment.getLocale()));

            List<SelectorItem> items = new LinkedList<SelectorItem>();

            // One item per cash unit with a positive count, titled with the nominal and valued
            // with its basic sum as text; a unit with count 0 or null is left out of the list.
            for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
                if (e.getValue() != null && e.getValue() > 0) {
                    items.add(new SelectorItem(e.getKey().getNominal().toString(),
                            "" + e.getKey().getNominal().getBasicSum()));
                }
            }

            // The "all" item has a null value, which CollectionNominalScreenListener treats as a
            // request for the full coin collection.
            items.add(new SelectorItem(
                    B.get("ServiceMenu.collection.nominal.all", environment.getLocale()), null));

            sf.setStore(new StaticStore(items));

            FieldSequence fs = new FieldSequence(Arrays.<IdentityField>asList(sf));
            ScreenDescription sd = new UniScreenDescription("selector");
            sd.setDecor("button");
            sd.setSequence(fs);
            sd.setTitle(B.get("ServiceMenu.collection.screen.title", environment.getLocale()));

            // Reuses the shared "selector" screen from the store with button decor; an
            // initialisation failure is only logged, and the admin screen stays as it was.
            CommonScreen cs = CommonScreenStore.getScreen("selector");
            ScreenInit si = new ScreenInit(
                    environment.getMenuItem().getService(), environment.getMenuItem().getCommission(),
                    environment.getDealer(), environment.getPoint(), new HashMap<>(), null,
                    0, 0, environment.getLocale(), null, null, environment.isPrinterError(),
                    environment.getAllowedNotes(), environment.getAllowedCoins(), environment.getDateOfStartPayment(),null,environment.getMenuItem(),
                    null);

            try {
                cs.init(sd, si);
                cs.setListener(new CollectionNominalScreenListener());
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                log.error(ex, ex);
            }
        }

        /**
         * Flow-down collection is passed to the coin handler with the current menu user, without a
         * dialog or a refresh of the cash panel.
         */
        public void onFlowDownCoinMoneyCollection() {
            if (coinCollectionHandler != null) {
                coinCollectionHandler.onFlowDownMoneyCollection(menuUser);
            }
        }

        public void onPowerOffTerminal() {
            log.info("Выключение терминала");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("ServiceMenu.poweroff.confirm", locale), 15,
                    DC.cases(2, locale),
                    UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил выключение терминала");
                        SafeReboot.getInstance().poweroff();
                    } else {
                        log.info("Пользователь отменил выключение терминала");
                    }
                }
            });

            context.showDialog(dialog);
        }

        /**
         * Same confirmation pattern as restart, but it exits with status 15 after writing the
         * service-menu exit flag.
         */
        public void onCloseSoftware() {
            log.info("Полный останов ПО. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("ServiceMenu.close.confirm", locale), 15,
                    DC.cases(2, locale),
                    UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_SERVICE_MENU);
                        log.info("Пользователь подтвердил останов ПО");
                        System.exit(15);
                    } else {
                        log.info("Пользователь отменил останов ПО");
                    }
                }
            });

            context.showDialog(dialog);
        }

        public void onTestPrinter() {
            log.info("Тестирую принтер");
            // A test print sends a money collection with id -1 and an empty Keeper to the printer
            // queue, so nothing is taken from the real boxes.
            MoneyCollection mc = new MoneyCollection(-1, new Keeper(), DeviceClass.CashAcceptor, null, menuUser);
            context.getPrinterQueue().print(mc);
        }

        public void onTestNetwork() {
            log.info("Тестирую сеть");
            context.getTaskExecutor().execute(new NetworkTest());
        }

        /**
         * Confirming writes the exit flag and exits with status 16; a Cancel or any other answer
         * leaves the application running.
         */
        public void onStartConfig() {
            log.info("Запускаю конфигуратор. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("ServiceMenu.configurator.confirm", locale), 15,
                    DC.cases(2, locale),
                    UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил запуск конфигуратора");
                        DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_SERVICE_MENU);
                        System.exit(16);
                    } else {
                        log.info("Пользователь отменил запуск конфигуратора");
                    }
                }
            });

            context.showDialog(dialog);
        }

        /**
         * An OsException while opening the GSM tool is ignored, which leaves the frame minimized
         * with no error shown.
         */
        public void onStartGSM() {
            log.info("Запускаю измерение GSM");

            if (frameMaximizer != null) {
                frameMaximizer.setMinimized(true);
            }

            FrameStore.getFrame().setState(JFrame.ICONIFIED);

            try {
                OsApi.getInstance().openControlGSM();
            } catch (OsException e) {
            }
        }

        /**
         * The balance is fetched in the background for the menu user's id; CheckBalanceTask shows
         * the result in a dialog.
         */
        public void onCheckDealerBalance() {
            log.info("Проверяю баланс");
            context.getTaskExecutor().execute(new CheckBalanceTask());
        }

        public void onRequestMoneyCollections() {
            log.info("Запрашиваем инкассации с сервера");
            context.getTaskExecutor().execute(new RequestMoneyCollections());
        }

        /**
         * Reprints a collection picked from the list that RequestMoneyCollections filled.
         */
        public void onPrintMoneyCollections(MoneyCollection mc) {
            log.info("Печатаю дубль инкассации: " + mc);
            context.getPrinterQueue().print(mc);
        }

        public void onRefreshNetworkInfo() {
            log.info("Обновляю информацию по связи");
            refreshNetworkInfo();
        }

        /**
         * Asks for a password before a date-range report. Unlike the login screen, the validator
         * here accepts any text, including an empty one, and the password travels into the
         * ReportByDate sent to the printer.
         */
        public void onReportByRange(Date start, Date end, boolean detailed) {
            TextField pf = new TextField();
            pf.setId("password");
            pf.setKeyboard(new Keyboard(
                    KeyboardType.Any, Arrays.asList("en", "symb"), KeyboardCase.Lower, true, null));
            pf.setMaxLength(20);
            pf.setSecure(true);
            pf.setValidator(new RegexValidator(
                    Arrays.asList("^.*$"), null));
            pf.setTitle(B.get("ServiceMenu.auth.password", environment.getLocale()));

            FieldSequence fs = new FieldSequence(Arrays.asList((IdentityField) pf));
            ScreenDescription sd = new UniScreenDescription("letter");
            sd.setSequence(fs);
            sd.setTitle(B.get("ServiceMenu.auth.password", environment.getLocale()));

            CommonScreen cs = CommonScreenStore.getScreen("letter");
            ScreenInit si = new ScreenInit(
                    environment.getMenuItem().getService(), environment.getMenuItem().getCommission(),
                    environment.getDealer(), environment.getPoint(), new HashMap<>(), null,
                    0, 0, environment.getLocale(), null, null, environment.isPrinterError(),
                    environment.getAllowedNotes(), environment.getAllowedCoins(), environment.getDateOfStartPayment(),null,environment.getMenuItem(),
                    null);

            try {
                cs.init(sd, si);
                cs.setListener(new ReportByRangerScreenListener(start, end, detailed));
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                log.error(ex, ex);
            }

        }

        /**
         * Enabling goes through CashManager.getDefaultInstance, while disabling uses the manager
         * given to setCashManager, so that setter must have been called before a disable.
         */
        public void onCashManagerControl(boolean enable) {
            log.info("Управляем принятием купюр: " + enable);
            if (enable) {
                CashManager.getDefaultInstance().enable(null, null, null, null, null, 0xFFFF, false);
            } else {
                cashManager.disable();
            }
        }

        //on network update
        public void onNetworkUpdate() {
            // The updater gets the admin panel's progress bar so it can report progress on the
            // same screen.
            log.info("Check network update from menu");
            NetworkUpdater updater = new NetworkUpdater(context, AdminInputModule.this, locale,
                    adminScreen.getAdminPanel().getProgressBar());
            updater.checkUpdate();
        }

        public void onLocalUpdate() {
            log.info("Check local update from menu");

            // The on-top flag is cleared so the OS file explorer that the local updater opens can
            // appear above the kiosk frame, and it is restored to the saved value after
            // checkUpdate returns.
            boolean top = false;
            if (frameMaximizer != null) {
                top = frameMaximizer.isTop();
                log.info("Change \"on_top flag\" for open OS explorer. Old value=" + top + ", set value=false");
                frameMaximizer.setTop(false);
            }

            LocalUpdater updater = new LocalUpdater(context, AdminInputModule.this, locale);
            updater.checkUpdate();

            if (frameMaximizer != null) {
                log.info("Change \"on_top flag\" for open OS explorer. New value=" + top);
                frameMaximizer.setTop(top);
            }
        }

        //on panel calibrate
        public void onCalibrate() {
            // Calibration depends on the value OsDetector.current() returns. For 1 it runs the
            // first calibration program found, in this order: the application's bin/calib, the
            // user's bin/calib, then the user's xic. For 2 it runs the "control panel" command.
            // Any other value shows an error dialog.
            if (OsDetector.current() == 1) {
                String cPath = null;
                if (new File(PathUtils.getAppHome() + "/bin/calib").exists()) {
                    cPath = PathUtils.getAppHome() + "/bin/calib";
                } else if (new File(SystemProp.getUserHome() + "/bin/calib").exists()) {
                    cPath = SystemProp.getUserHome() + "/bin/calib";
                } else if (new File(SystemProp.getUserHome() + "/xic").exists()) {
                    cPath = SystemProp.getUserHome() + "/xic";
                }
                if (cPath != null) {
                    try {
                        // A failure to start the process is logged and reported with the
                        // calibration-error text; a missing program is reported with the
                        // no-calibration text.
                        Runtime.getRuntime().exec(cPath);
                    } catch (IOException ex) {
                        log.error(ex, ex);
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                B.get("Provider.admin.caliberror"),
                                15, DC.cases(8, locale), UserCase.Ok);
                        context.showDialog(dialog);
                    }
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            B.get("Provider.admin.nocalib"),
                            15, DC.cases(8, locale), UserCase.Ok);
                    context.showDialog(dialog);
                }
            } else if (OsDetector.current() == 2) {
                try {
                    Runtime.getRuntime().exec("control panel");
                } catch (IOException ex) {
                    log.error(ex, ex);
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error,
                            B.get("Provider.admin.caliberror"),
                            15, DC.cases(8, locale), UserCase.Cancel);
                    context.showDialog(dialog);
                }
            } else {
                log.error("Невозможно определить тип ОС");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Provider.admin.nocalib"),
                        15, DC.cases(8, locale), UserCase.Cancel);
                context.showDialog(dialog);
            }
        }

        public void onOpenControlPanel() {
            if (frameMaximizer != null) {
                frameMaximizer.setMinimized(true);
            }

            FrameStore.getFrame().setState(JFrame.ICONIFIED);

            try {
                OsApi.getInstance().openControlPanel();
            } catch (OsException e) {
            }
        }

        /**
         * Opens the coin hopper provider with a one-entry map holding the menu user under
         * MENU_USER_KEY.
         */
        public void onFillCoinHopper() {
            AppEnvironment.getInstance().open(ProviderType.CoinHopperProvider,
                    Collections.<String, Object>singletonMap(MENU_USER_KEY, menuUser));
        }

        /**
         * Runs RequestTestFiscalServer in the background; its result dialog tells apart success,
         * an error code, a printer that is not initialised, and a printer that is not a fiscal
         * client.
         */
        public void onTestFiscalClient() {
            log.info("Запрашиваем инкассации с сервера");
            context.getTaskExecutor().execute(new RequestTestFiscalServer());
        }

        public void onPrintCoffeeFullness() {
            context.getTaskExecutor().execute(new FullnessStatusTask(context, locale, log));
        }

        public void onUpdateCoffeeFullness() {
            context.getTaskExecutor().execute(new FullnessUpdateTask(AdminInputModule.this, context, environment));
        }

        public void onMakeCoffeeDrink() {
            // When no user is stored, "-" is passed for both the name and the login.
            String login = menuUser == null ? "-" : menuUser.getLogin();
            String fio = menuUser == null ? "-" : menuUser.getFio();
            context.getTaskExecutor().execute(new MakeFastDrinkTask(AdminInputModule.this, context, environment, fio, login));
        }

        public void onSwitchCoffeeMode() {
        }

        public void onUnloadPayments() {

            // The unloader gets the main panel's unload button, so it can control that button
            // during the unload.
            UnloaderPayments unloader = new UnloaderPayments(context, AdminInputModule.this,
                    locale, log, mainPanel.getUnloadPaymentsButton(), 180);
            unloader.unloadPayments();
        }

        public void onDispenserMoneyCollection() {
            if (Cdm.getInstance() != null) {
                dispenserCollection();
            }
        }

        public void onStartCMSetup() {
            if (frameMaximizer != null) {
                frameMaximizer.setMinimized(true);
            }

            FrameStore.getFrame().setState(JFrame.ICONIFIED);

            try {
                // Passes the menu user's id as text and the login; an OsException is ignored, and
                // the frame stays minimized.
                OsApi.getInstance().startCMSetup("" + menuUser.getId(), menuUser.getLogin());
            } catch (OsException e) {
            }
        }
    }

    /**
     * Turns queue snapshots into rows for the payments table. It skips a rebuild when the total
     * number of entries has not changed since the last call.
     */
    private class LocalQueueAgentListener implements QueueAgentListener {

        /**
         * Starts at 0, so a first snapshot in which all three arrays are null or empty returns
         * early and leaves the table as it is.
         */
        private int prevSize;

        public void onPaymentsInfo(Operation[] operations, GroupOperation[] groupOperations, MoneyCollection[] moneyCollections) {
            {
                int size = 0;

                if (operations != null) {
                    size += operations.length;
                }

                if (groupOperations != null) {
                    size += groupOperations.length;
                }

                if (moneyCollections != null) {
                    size += moneyCollections.length;
                }

                // Only the total is compared, so a change that keeps it, such as 3 operations and
                // 1 collection becoming 2 and 2, does not rebuild the table.
                if (prevSize == size) {
                    return;
                } else {
                    prevSize = size;
                }
            }
            // Single and group operations both get the operation label, the "id1" view and the
            // income of their result; collections get "-" and the keeper's sum.
            List<PaymentsCollectionRecord> records = new LinkedList<PaymentsCollectionRecord>();

            if (operations != null) {
                for (Operation op : operations) {
                    records.add(new PaymentsCollectionRecord(B.get("AdminPanel.paymentsPanel.type.operation", locale),
                            op.getDate(), op.getViews().get("id1"), op.getSumResult().getIncome()));
                }
            }

            if (groupOperations != null) {
                for (GroupOperation op : groupOperations) {
                    records.add(new PaymentsCollectionRecord(B.get("AdminPanel.paymentsPanel.type.operation", locale),
                            op.getDate(), op.getViews().get("id1"), op.getSumResult().getIncome()));
                }
            }

            if (moneyCollections != null) {
                for (MoneyCollection mc : moneyCollections) {
                    records.add(new PaymentsCollectionRecord(B.get("AdminPanel.paymentsPanel.type.collection", locale),
                            mc.getDate(), "-", mc.getKeeper().getSum()));
                }
            }

            // The order comes from PaymentsCollectionRecord's own comparison, so the three sources
            // are mixed before the table is replaced.
            Collections.sort(records);

            adminScreen.setPaymentsCollection(records.toArray(new PaymentsCollectionRecord[records.size()]));
        }
    }

    /**
     * Repaints disk space, network state and queue size on the Swing event thread, reading
     * whatever values the network callback last stored.
     */
    private void refreshNetworkInfo() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Usable space is divided by 1024*1024 and cast to int, giving whole megabytes;
                // 5368709120 bytes show as 5120.
                statesPanel.getDiskSpaceLabel().setText("" + (int) (new File(PathUtils.getAppHome()).getUsableSpace() / (1024 * 1024)));

                // A null errCount means no network report has arrived yet, so both labels show "-"
                // with the default colour.
                if (AdminInputModule.this.errCount == null) {
                    statesPanel.getNetworkLabel().setText("-");
                    statesPanel.getNetworkLabel().setForeground(null);
                    statesPanel.getLastConnectLabel().setText("-");
                    statesPanel.getLastConnectLabel().setForeground(null);
                } else if (errCount == 0) {
                    statesPanel.getNetworkLabel().setText(B.get("ServiceMenu.status.ok"));
                    statesPanel.getNetworkLabel().setForeground(okColor);
                    // Minutes since the last success come from integer division by 60000 ms, so
                    // 150000 ms shows as 2.
                    statesPanel.getLastConnectLabel().setText("" + ((new Date().getTime() - AdminInputModule.this.lastConnect.getTime()) / (1000 * 60)));
                    statesPanel.getLastConnectLabel().setForeground(okColor);
                } else {
                    // The failure count is placed into the localized net-error text; lastConnect
                    // can still be null here if no success was ever recorded, which shows "-".
                    statesPanel.getNetworkLabel().setText(
                            MessageFormat.format(
                                    B.get("ServiceMenu.status.net-error"), errCount));
                    statesPanel.getNetworkLabel().setForeground(Color.red);
                    if (AdminInputModule.this.lastConnect != null) {
                        statesPanel.getLastConnectLabel().setText("" + ((new Date().getTime() - AdminInputModule.this.lastConnect.getTime()) / (1000 * 60)));
                    } else {
                        statesPanel.getLastConnectLabel().setText("-");
                    }
                    statesPanel.getLastConnectLabel().setForeground(Color.red);
                }

                Operation[] ops = getQueueOperations();

                statesPanel.getQueueLabel().setText("" + (ops == null ? 0 : ops.length));
                // A readable queue enables the unload button even when it is empty; only a read
                // failure, which returns null, disables it.
                mainPanel.getUnloadPaymentsButton().setEnabled(ops != null);
            }
        });
    }

    /**
     * Платежи очереди; при ошибке чтения очереди - null, как при пустой очереди.
     */
    private Operation[] getQueueOperations() {
        // Callers treat null as an unreadable queue: initTabs and refreshNetworkInfo disable the
        // unload button, and the queue label shows 0.
        try {
            return context.getServerConnector().getQueue().getAllOperations();
        } catch (IOException ex) {
            log.error(ex, ex);
            return null;
        }
    }

    //COMMON SCREEN LISTENER

    private class CommonScreenListener extends ScreenAdapter {

        /**
         * Exit and prev both leave the module. Next tries to log in with the login and password
         * elements in the data map.
         */
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isPrev(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                InputElement login = (InputElement) data.get("login");
                InputElement pass = (InputElement) data.get("password");

                // menuUser is overwritten even when authentication fails, so a failed attempt
                // clears any earlier user.
                menuUser = UsersUtil.authentication(login.getValue(), pass.getValue());

                // A user must also have a non-null, non-empty access list; a known user with no
                // permissions is refused like a wrong password.
                if (menuUser != null && menuUser.getAccessList() != null && !menuUser.getAccessList().isEmpty()) {
                    log.info("Authentification procedure passed. Open service menu");
                    log.info("User permissions: " + menuUser.getAccessList());

                    // A ServiceMenuLogin event carrying the login and the name is sent to the
                    // server before the menu opens.
                    context.getServerConnector().sendEvent(new Event(EventType.ServiceMenuLogin,
                            "login=" + menuUser.getLogin() + ",fio=" + menuUser.getFio()));
                    // The states and network repaints are queued on the event thread before
                    // initTabs shows the admin screen.
                    updateStates();
                    refreshNetworkInfo();
                    initTabs(menuUser);
                } else {
                    // The error dialog is built on the event thread. Closing it with Cancel leaves
                    // the module, and any other answer runs the screen's cancel listener through
                    // ModuleHelper, which keeps the login flow going.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                    DialogType.Error,
                                    B.get("ServiceMenu.open.error", locale), 6,
                                    DC.cases(3, locale), UserCase.Ok);
                            dialog.addListener(new DialogListener() {
                                public void dialogClosed(final UserCase userCase) {
                                    EventQueue.invokeLater(new Runnable() {
                                        public void run() {
                                            if (userCase == UserCase.Cancel) {
                                                cancel(null);
                                            } else {
                                                ModuleHelper.invoke(cancelListener);
                                            }
                                        }
                                    });
                                }
                            });

                            context.showDialog(dialog);
                        }
                    });
                }
            }
        }
    }

    //сет интервала времени

    private class ReportByRangerScreenListener extends ScreenAdapter {

        private Date start;
        private Date end;
        private boolean detailed;

        /**
         * Keeps the date range and the detail flag chosen on the KKM panel until the password
         * screen answers.
         */
        public ReportByRangerScreenListener(Date start, Date end, boolean detailed) {
            this.start = start;
            this.end = end;
            this.detailed = detailed;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Exit and prev return to the admin screen without printing. Any other action runs the
            // report as long as the data carries a password element. The validator here accepts
            // any text, including an empty one.
            if (ActionType.isExit(action) || ActionType.isPrev(action)) {
                _restore();
                return;
            }

            Object obj = data.get("password");

            if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;

                // The report runs in the background; the tabs are then rebuilt for the same menu
                // user, which also shows the admin screen again.
                context.getTaskExecutor().execute(
                        new ReportByDateTask(new ReportByDate(start, end, detailed, ie.getValue()), context));

                updateStates();
                refreshNetworkInfo();
                initTabs(menuUser);

                // After the rebuild, the KKM tab is selected when it exists, so the user returns
                // to the tab the report came from; indexOfComponent returns -1 if the tab was not
                // added.
                if (UsersUtil.canShowTab(menuUser, UsersUtil.TAB_KKM)
                        && context.getPrinterQueue().getPrinterType() == PrinterType.Kkm) {
                    int idx = adminScreen.getAdminPanel().getTabbedPane()
                            .indexOfComponent(adminScreen.getAdminPanel().getKkmPanel().getPanel());
                    if (idx != -1) {
                        adminScreen.getAdminPanel().getTabbedPane().setSelectedIndex(idx);
                    }
                }
            }
        }
    }

    /**
     * Pings the server in the background and reports the result in a dialog built in onResult.
     */
    private class NetworkTest implements Task {

        /**
         * A ConnectorException is returned instead of thrown, so onResult can tell failure from
         * success by the type of the result.
         */
        public Object execute() {
            try {
                return context.getServerConnector().ping();
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            String text = null;
            DialogType dt;

            // A null or Date result counts as success, any Exception as failure, and anything else
            // shows "?" as an error.
            if (object == null || object instanceof Date) {
                text = B.get("ServiceMenu.network-test.result", locale);
                dt = DialogType.Info;
            } else if (object instanceof Exception) {
                text = B.get("ServiceMenu.network-test.failure", locale);
                dt = DialogType.Error;
            } else {
                text = "?";
                dt = DialogType.Error;
            }

            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    dt, text, 15, DC.cases(1, locale), UserCase.Ok);

            context.showDialog(dialog);
        }

        public String getMessage() {
            return B.get("Request.wait");
        }
    }

    /**
     * Fetches the balance for the menu user's id, so it needs a logged-in user.
     */
    private class CheckBalanceTask implements Task {

        public Object execute() {
            try {
                return context.getServerConnector().getBalance(menuUser.getId());
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            String text = null;
            DialogType dt;

            // A Long result is shown through SumFormatter after conversion with intValue; an
            // Exception puts its text into the failure message.
            if (object instanceof Long) {
                text = MessageFormat.format(B.get("ServiceMenu.balans.result", locale), SumFormatter.format(((Long) object).intValue()));
                dt = DialogType.Info;
            } else if (object instanceof Exception) {
                text = MessageFormat.format(B.get("ServiceMenu.balans.failure", locale), object);
                dt = DialogType.Error;
            } else {
                text = "?";
                dt = DialogType.Error;
            }

            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    dt, text, 15, DC.cases(1, locale), UserCase.Ok);

            context.showDialog(dialog);
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }
    }

    /**
     * Loads past money collections from the server for the collection tab.
     */
    private class RequestMoneyCollections implements Task {

        public Object execute() {
            try {
                log.info("Запрашиваю инкассации с сервера");
                // Any exception is returned as the result, so onResult handles every failure.
                return context.getServerConnector().getCollections();
            } catch (Exception ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            if (object instanceof MoneyCollection[]) {
                MoneyCollection[] mcs = (MoneyCollection[]) object;

                // A null or empty array gives a "not found" dialog, and a non-empty array replaces
                // the collection list; a result that is neither an array nor an exception shows
                // nothing.
                if (mcs == null || mcs.length == 0) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Info,
                            B.get("ServiceMenu.collection.notfound", locale),
                            15, DC.cases(1, locale), UserCase.Ok);

                    context.showDialog(dialog);
                } else {
                    adminScreen.setMoneyCollections(mcs);
                }
            } else if (object instanceof Exception) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        MessageFormat.format(B.get("ServiceMenu.collection.failure", locale), object),
                        15, DC.cases(1, locale), UserCase.Ok);

                context.showDialog(dialog);
            }
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }
    }

    /**
     * Asks the printer queue for the fiscal server status and maps the result to one of several
     * dialogs.
     */
    private class RequestTestFiscalServer implements Task {

        public Object execute() {
            try {
                log.info("Запрашиваю статус фискального сервера");
                return context.getPrinterQueue().getFiscalServerStatus();
            } catch (Exception ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            if (object instanceof Integer) {
                Integer val = (Integer) object;

                // Status 0 means success; any other code is shown in an info dialog, not an error
                // dialog.
                if (val == 0) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Info,
                            B.get("Module.print.fiscal.client.request.success", locale),
                            15, DC.cases(1, locale), UserCase.Ok);

                    context.showDialog(dialog);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Info,
                            MessageFormat.format(B.get("Module.print.fiscal.client.request.error", locale), val),
                            15, DC.cases(1, locale), UserCase.Ok);

                    context.showDialog(dialog);
                }
            } else if (object instanceof IOException) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        MessageFormat.format(
                                B.get("Module.print.fiscal.client.request.failure", locale),
                                B.get("Module.print.fiscal.client.notinit")),
                        15, DC.cases(1, locale), UserCase.Ok);

                context.showDialog(dialog);
            } else if (object instanceof UnsupportedOperationException) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        MessageFormat.format(
                                B.get("Module.print.fiscal.client.request.failure", locale),
                                B.get("Module.print.fiscal.client.notclient")),
                        15, DC.cases(1, locale), UserCase.Ok);

                context.showDialog(dialog);
            } else if (object instanceof Exception) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        MessageFormat.format(
                                B.get("Module.print.fiscal.client.request.failure", locale), object),
                        15, DC.cases(1, locale), UserCase.Ok);

                context.showDialog(dialog);
            }
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }
    }

    /**
     * Repaints the cash validator, printer and terminal-state labels on the Swing event thread
     * from the last stored statuses; each label shows "-" while its status is still null.
     */
    private void updateStates() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (validatorStatus == null) {
                    statesPanel.getCashLabel().setText("-");
                    statesPanel.getCashLabel().setForeground(null);
                } else if (validatorStatus.isError()) {
                    statesPanel.getCashLabel().setText(B.get("ServiceMenu.status.error", locale));
                    statesPanel.getCashLabel().setForeground(Color.red);
                } else {
                    statesPanel.getCashLabel().setText(B.get("ServiceMenu.status.ok", locale));
                    statesPanel.getCashLabel().setForeground(okColor);
                }

                if (printerStatus == null) {
                    statesPanel.getPrinterLabel().setText("-");
                    statesPanel.getPrinterLabel().setForeground(null);
                } else if (!printerStatus.isWork()) {
                    statesPanel.getPrinterLabel().setText(B.get("ServiceMenu.status.error", locale));
                    statesPanel.getPrinterLabel().setForeground(Color.red);
                } else {
                    statesPanel.getPrinterLabel().setText(B.get("ServiceMenu.status.ok", locale));
                    statesPanel.getPrinterLabel().setForeground(okColor);
                }

                if (remoteStatus == null) {
                    statesPanel.getStateLabel().setText("-");
                    statesPanel.getStateLabel().setForeground(null);
                } else if ((remoteStatus & RemoteStatus.BLOCKED) != 0) {
                    statesPanel.getStateLabel().setText(B.get("ServiceMenu.status.lock", locale));
                    statesPanel.getStateLabel().setForeground(Color.red);
                } else {
                    statesPanel.getStateLabel().setText(B.get("ServiceMenu.status.ok", locale));
                    statesPanel.getStateLabel().setForeground(okColor);
                }
            }
        });
    }

    private void dispenserCollection() {
    }

    /**
     * Handles the nominal chosen on the selector screen. Every action ends with _restore, so the
     * admin screen comes back after exit, prev or next.
     */
    private class CollectionNominalScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                Object obj = data.get("nominal");

                if (obj instanceof InputElement) {
                    InputElement ie = (InputElement) obj;

                    // A null value, which is the "all" item, or any text other than 1 to 5 digits
                    // falls back to the full coin collection; "500" passes, while "123456" and
                    // "all" do not.
                    if (ie.getValue() == null || !ie.getValue().matches("^\\d{1,5}$")) {
                        adminListener.onCoinMoneyCollection();
                    } else {
                        final int nominal = Integer.parseInt(ie.getValue());
                        Keeper k = coinCollectionHandler.getBox().getKeeper();
                        final Keeper keeper = new Keeper();
                        CashUnit cu = null;

                        // Copies only the first unit whose basic sum equals the chosen nominal
                        // into a new keeper, so the collection and the dispense cover that nominal
                        // alone.
                        for (Map.Entry<CashUnit, Integer> e : k.getCashUnits().entrySet()) {
                            if (nominal == e.getKey().getNominal().getBasicSum()) {
                                cu = e.getKey();
                                keeper.addCash(e.getKey(), e.getValue());
                                break;
                            }
                        }

                        // A matched unit with a zero count leaves the keeper empty, and then only
                        // a log line is written.
                        if (cu != null && !keeper.getSum().isEmpty()) {
                            if (coinCollectionHandler != null) {
                                coinCollectionHandler.onMoneyCollection(menuUser, cu);

                                adminScreen.getAdminPanel().getCashPanel()
                                        .setCashInfo(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
                            }

                            // Same hopper question as the full collection, but the hopper is asked
                            // to clear only the one-nominal keeper built above.
                            if (Hopper.getDefaultHopper() != null) {
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                        DialogType.Question,
                                        B.get("ServiceMenu.collection.dispense.select", locale),
                                        20, DC.cases(16, locale), UserCase.Cancel);

                                dialog.addListener(new DialogListener() {
                                    public void dialogClosed(UserCase userCase) {
                                        try {
                                            // Same mapping as the full coin collection: Ok uses
                                            // the top, and any other answer the bottom.
                                            if (userCase == UserCase.Ok) {
                                                log.info("Dispense on top");
                                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), Hopper.DEST_TOP, keeper);
                                            } else {
                                                log.info("Dispense on bottom");
                                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), Hopper.DEST_BOTTOM, keeper);
                                            }
                                        } catch (HopperException ex) {
                                            log.error(ex, ex);

                                            DialogScreen d = ComponentFactory.getInstance().createDialog(
                                                    DialogType.Error,
                                                    MessageFormat.format(B.get("ServiceMenu.collection.dispense.failure", locale), ex.getMessage()),
                                                    15, DC.cases(8, locale), UserCase.Ok);

                                            context.showDialog(d);
                                        } catch (IOException ex) {
                                            log.error(ex, ex);
                                        }
                                    }
                                });

                                context.showDialog(dialog);
                            }
                        } else {
                            // Reached when no unit matches the chosen nominal or the matched unit
                            // holds nothing; the log line includes the coin keeper's text form.
                            log.info("Номинал " + nominal + " отсутствует в кошельке " + k);
                        }
                    }
                } else {
                    // Data without a nominal element also falls back to the full coin collection.
                    adminListener.onCoinMoneyCollection();
                }
            }

            _restore();
        }
    }

    /**
     * Returns the fixed text "AdminProvider", which log lines that print this module will show.
     */
    public String toString() {
        return "AdminProvider";
    }
}
