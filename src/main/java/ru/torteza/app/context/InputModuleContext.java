package ru.torteza.app.context;

import ru.torteza.app.task.TaskExecutor;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.fraud.FraudQueue;

/**
 * What an input module sees of the running program: the server connector, the print and fraud
 * queues, the shell with its screens, the watchdog, the task executor and the current module.
 */
public interface InputModuleContext {
    ClientInterface getServerConnector();

    PrinterQueue getPrinterQueue();

    FraudQueue getFraudQueue();

    Shell getShell();

    WatchDog getWatchDog();

    TaskExecutor getTaskExecutor();

    void showScreen(ContentScreen screen);

    void showWait(WaitScreen waitScreen);

    void showDialog(DialogInterface dialogScreen);

    void setModule(Module module);

    boolean isCanRedirect();
}
