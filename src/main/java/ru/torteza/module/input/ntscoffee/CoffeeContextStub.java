/*
 * Wraps another ApplicationContext and forwards every call to it, except getTaskExecutor, which
 * returns its own TaskExecutor. That executor is built over the wrapped context with a wait screen
 * made from the given code, "coffee" when none is given. Coffee tasks therefore show their own
 * wait screen while navigation, devices, queues and the server connector stay shared with the
 * wrapped context.
 */
package ru.torteza.module.input.ntscoffee;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.fraud.FraudQueue;

public class CoffeeContextStub implements ApplicationContext {

    /**
     * Built once in the constructor and returned for the life of the stub.
     */
    private TaskExecutor taskExecutor;
    private ApplicationContext context;

    public CoffeeContextStub( ApplicationContext context ) {
        this( context, "coffee" );
    }

    public CoffeeContextStub( ApplicationContext context, String waitCode ) {
        this.context = context;
        // The wait screen is created here with an empty second argument. The executor gets the
        // wrapped context, not this stub.
        taskExecutor = new TaskExecutor( context, ComponentFactory.getInstance().createWaitScreen( waitCode, "" ) );
    }

    @Override
    public void toMainMenu() {
        context.toMainMenu();
    }

    @Override
    public void setModule( Module module ) {
        context.setModule( module );
    }

    @Override
    public ModuleStore getModuleStore() {
        return context.getModuleStore();
    }

    @Override
    public ClientInterface getServerConnector() {
        return context.getServerConnector();
    }

    @Override
    public PrinterQueue getPrinterQueue() {
        return context.getPrinterQueue();
    }

    @Override
    public FraudQueue getFraudQueue() {
        return context.getFraudQueue();
    }

    @Override
    public Shell getShell() {
        return context.getShell();
    }

    @Override
    public WatchDog getWatchDog() {
        return context.getWatchDog();
    }

    /**
     * The only method that does not delegate to the wrapped context.
     */
    @Override
    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    @Override
    public void showScreen( ContentScreen screen ) {
        context.showScreen( screen );
    }

    @Override
    public void showWait( WaitScreen waitScreen ) {
        context.showWait( waitScreen );
    }

    @Override
    public void showDialog( DialogInterface dialogScreen ) {
        context.showDialog( dialogScreen );
    }

    @Override
    public void toMainMenu( int targetId ) {
        context.toMainMenu( targetId );
    }

    @Override
    public void toMainMenuGroup( int label ) {
        context.toMainMenuGroup( label );
    }

    @Override
    public boolean isCanRedirect() {
        return context.isCanRedirect();
    }
    
}
