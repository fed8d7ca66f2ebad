/*
 * Wires the GUI shell, printer and fraud queues, server connector and the chain of payment,
 * payout, processing, print and ending modules into one context, which each module receives as
 * this. Modules change through the ModuleStore, whose listeners are four built-ins plus classes
 * named in modules.properties. Every return to the main menu goes through toMainMenu(ServiceType,
 * MenuItem), which picks the lock module or the entry module from the terminal error code. A
 * ReturnService polls for inactivity every two seconds.
 */
package ru.torteza.app.context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.FrameStore;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.application.CurrentModuleTypeStore;
import ru.torteza.application.JammInformer;
import ru.torteza.application.SafeReboot;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.menu.GroupByLabelVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleStore;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.completive.MainCompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.ending.SimpleEndingModule;
import ru.torteza.module.entry.EntryModule;
import ru.torteza.module.entry.MenuEntryModule;
import ru.torteza.module.lock.GuiLockModule;
import ru.torteza.module.lock.LockModule;
import ru.torteza.module.payment.DispatchPaymentModule;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.payout.PayoutModuleDispatcher;
import ru.torteza.module.present.MainPresentModule;
import ru.torteza.module.print.ObsoletePrintModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.BannerNotifier;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.fraud.FraudQueue;

public class BaseApplicationContext implements ApplicationContext {

    private Shell shell;
    private PrinterQueue printerQueue;
    private FraudQueue fraudQueue;
    private ClientInterface clientInterface;
    private Logger log;
    private ExecutorService contextExecutor;
    private WatchDog watchDog;

    private TaskExecutor taskExecutor;
    private ModuleStore moduleStore;

    private EntryModule entryModule;
    private LockModule lockModule;
    private PaymentModule paymentModule;
    private PayoutModule payoutModule;
    private ProcessingModule processingModule;
    private PrintModule printModule;
    private EndingModule endingModule;

    public BaseApplicationContext(PrinterQueue printerQueue, ClientInterface clientInterface,
                                  FraudQueue fraudQueue, JammInformer jammInformer,
                                  WatchDog watchDog, ScheduledExecutorService scheduler) {

        // Only these three arguments are checked; fraudQueue and watchDog are stored as given.
        if (printerQueue == null)
            throw new IllegalArgumentException("Нуждаюсь в PrinterQueue");

        if (clientInterface == null)
            throw new IllegalArgumentException("Нуждаюсь в ServerConnector");

        if (jammInformer == null)
            throw new IllegalArgumentException("Нуждаюсь в JammInformer");

        // The gui logger is made non-additive, so its events are not passed on to parent loggers'
        // appenders.
        log = Logger.getLogger("gui");
        log.setAdditivity(false);

        this.printerQueue = printerQueue;
        this.clientInterface = clientInterface;
        this.fraudQueue = fraudQueue;
        this.watchDog = watchDog;

        // The shell is created and bound to this context before any module exists, and its panel
        // is put into the application frame, so later showScreen, showWait and showDialog calls
        // have somewhere to draw.
        shell = ComponentFactory.getInstance().createShell();
        shell.setGuiContext(this);
        FrameStore.getFrame().getContentPane().add(shell.getPanel());

        // BannerNotifier needs the shell, and its default instance is registered as a module store
        // listener further down.
        BannerNotifier.setDefaultInstance(new BannerNotifier(shell));

        // Every module below gets this context while the constructor is still running, so
        // lockModule and moduleStore are still null at that point.
        taskExecutor = new TaskExecutor(this);
        contextExecutor = Executors.newFixedThreadPool(3);
        paymentModule = new DispatchPaymentModule(this);
        payoutModule = new PayoutModuleDispatcher(this);
        processingModule = ModuleFactory.getDefaultProcessingModule(this);
        printModule = new ObsoletePrintModule(this);
        endingModule = new SimpleEndingModule(this);

        // The entry module takes the payment, payout, processing, print and ending modules built
        // above, plus new present and completive modules, so those must exist before this call.
        entryModule = new MenuEntryModule(this,
                paymentModule, payoutModule,
                processingModule,
                printModule,
                endingModule,
                new MainPresentModule(this),
                new MainCompletiveModule(this)
        );

        lockModule = new GuiLockModule(this);
        // The store is created after the modules and gets four fixed listeners before the
        // configured ones from initModulesChanges; the cast holds because entryModule was just
        // built as a MenuEntryModule.
        moduleStore = new ModuleStore();

        moduleStore.addListener(SafeReboot.getInstance());
        moduleStore.addListener(((MenuEntryModule)entryModule).getEmptyUserActionsListener());
        moduleStore.addListener(BannerNotifier.getDefaultInstance());
        moduleStore.addListener(CurrentModuleTypeStore.getInstance());

        initModulesChanges();

        // Inactivity polling starts last, after every listener is registered: first run after 10
        // seconds, then every 2 seconds on the given scheduler.
        scheduler.scheduleAtFixedRate(new ReturnService(this, moduleStore), 10, 2, TimeUnit.SECONDS);
    }


    @Override
    public ClientInterface getServerConnector() {
        return clientInterface;
    }

    @Override
    public PrinterQueue getPrinterQueue() {
        return printerQueue;
    }

    @Override
    public FraudQueue getFraudQueue() {
        return fraudQueue;
    }

    @Override
    public ModuleStore getModuleStore() {
        return moduleStore;
    }

    /**
     * Fixed pool of three threads, created in the constructor.
     */
    public ExecutorService getContextExecutor() {
        return contextExecutor;
    }

    public void setContextExecutor(ExecutorService contextExecutor) {
        this.contextExecutor = contextExecutor;
    }


    @Override
    public void toMainMenu() {
        // Plain return with no preset service type or menu item.
        toMainMenu(null, null);
    }

    @Override
    public void showScreen(ContentScreen screen) {
        shell.showContent(screen);
    }

    @Override
    public void showWait(WaitScreen waitScreen) {
        shell.showPopup(waitScreen);
    }

    @Override
    public void showDialog(DialogInterface dialogScreen) {
        dialogScreen.show(shell);
    }

    @Override
    public Shell getShell() {
        return shell;
    }

    @Override
    public WatchDog getWatchDog() {
        return watchDog;
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    @Override
    public void setModule(Module module) {
        moduleStore.setModule(module);
    }


    /**
     * All main-menu returns end here; the other overloads only choose st or mi before calling it.
     */
    public void toMainMenu(ServiceType st, MenuItem mi) {
        log.info("Return to main menu");
        shell.showPopup(null);
        TerminalState state = StateFacade.getState();

        // The (fatal) mark uses the same non-zero error code test that picks the module below.
        log.info("Current terminal state: " + state + ((state.getErrorCode() != 0) ? "(fatal)" : ""));

        // A non-zero code starts the lock module and drops st and mi; with code 0 the entry module
        // starts with them, and either may be null.
        if (state.getErrorCode() != 0)
            lockModule.start();
        else
            entryModule.start(st, mi);
    }


    /**
     * Loads optional module-change listeners from resources/modules.properties under the app home.
     */
    private void initModulesChanges() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(PathUtils.getAppHome() + "/resources/modules.properties"));

            Properties prop = new Properties();
            prop.load(fis);
            log.info("Load module change listeners");

            // Keys module.change.0.class to module.change.9.class are read in order, and the scan
            // stops at the first missing index: with entries 0 and 2 but no 1, only entry 0 is
            // loaded.
            for (int i = 0; i < 10; i++) {
                String className = prop.getProperty("module.change." + i + ".class");
                // Returning from inside try still runs the finally block, so the stream is closed.
                if (className == null) return;
                log.info("  Load class: " + className);
                try {
                    // Class.newInstance needs a public no-argument constructor; a class that
                    // cannot be loaded or built, or is not a ModuleTypeListener, is logged and
                    // skipped, and the loop goes on to the next index.
                    Object obj = Class.forName(className).newInstance();
                    if (!(obj instanceof ModuleTypeListener)) throw new Exception("Class is not implement ModuleTypeListener");
                    ModuleTypeListener mtl = (ModuleTypeListener) obj;
                    log.info("  Add listener: " + mtl.getClass().getCanonicalName());
                    moduleStore.addListener(mtl);
                } catch (Exception ex) {
                    log.error("Can't create class: " + ex.getMessage());
                }
            }
        } catch (FileNotFoundException ex) {
            // no listener configuration present
            return;
        } catch (IOException ex) {
            // IOException can only come from prop.load here, before the loop, so a failed read
            // leaves just the four built-in listeners; a missing file returns without logging.
            log.info(ex, ex);
        } finally {
            // closeQuietly also covers the case where the file was never opened and fis is still
            // null.
            IOUtils.closeQuietly(fis);
        }
    }

    @Override
    public void toMainMenu(int targetId) {
        // The visitor walks the menu looking for the item of targetId; whatever it holds
        // afterwards is passed as the menu item, with no service type.
        MenuByServiceIdVisitor v = new MenuByServiceIdVisitor(targetId);
        MenuUtils.processMenu(v);
        toMainMenu(null, v.getMenuItem());
    }

    @Override
    public void toMainMenuGroup(int label) {
        // Same pattern by group label: the visitor yields a service type, which is passed on with
        // no menu item.
        GroupByLabelVisitor visitor = new GroupByLabelVisitor(label);
        MenuUtils.processMenu(visitor);
        toMainMenu(visitor.getServiceType(), null);
    }

	@Override
	public boolean isCanRedirect() {
		// Redirect is allowed only while the current module's type is 1 or 2.
		return getModuleStore().getModule().getType() == 1 || getModuleStore().getModule().getType() == 2;
	}
}
