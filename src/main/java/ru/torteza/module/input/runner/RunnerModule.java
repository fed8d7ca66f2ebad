/*
 * Runs an external program named by the service property "command". If the process starts, the
 * terminal window is minimized and a daemon thread waits for the process to exit. That thread then
 * closes the process's input stream and, on the AWT event thread, restores the window and opens
 * the main menu. A missing command or a failed start shows an error and leaves the window as it
 * is.
 */
package ru.torteza.module.input.runner;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.IOException;

import i18n.B;
import ru.torteza.app.FrameStore;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;

/**
 * Запуск внешней программы (свойство услуги "command"): окно терминала сворачивается, после
 * завершения программы разворачивается и открывается главное меню.
 */
public class RunnerModule extends BaseInputModule {

    /**
     * Optional; when it is null, only the frame state is changed.
     */
    private FrameMaximizer frameMaximizer;

    public RunnerModule(ApplicationContext context) {
        super(context);
    }

    public void setFrameMaximizer(FrameMaximizer frameMaximizer) {
        this.frameMaximizer = frameMaximizer;
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        // No properties map at all is treated the same as a missing command.
        String command = environment.getMenuItem().getService().getProperties() == null ? null
                : environment.getMenuItem().getService().getProperties().get("command");
        if (command == null || command.trim().isEmpty()) {
            showError(B.get("Module.input.runner.error", environment.getLocale()));
            return;
        }
        // final, so the waiting thread below can use it.
        final Process process;
        try {
            log.info("Run external: " + command);
            // Split as Runtime.exec splits a command line; the output is discarded, as
            // ProcessExecutor.start does, so a full pipe never blocks the program.
            process = new ProcessBuilder(command.trim().split("[ \t\n\r\f]+")).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception ex) {
            // The window has not been minimized yet, so nothing needs restoring here.
            log.error(ex, ex);
            showError(B.get("Module.input.runner.error", environment.getLocale()));
            return;
        }
        // Minimized only after the process started, so a start failure never leaves the terminal
        // hidden.
        setMinimized(true);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // waitFor blocks this worker thread, not the event thread. If it is
                    // interrupted, the window is still restored below.
                    log.info("External exit code: " + process.waitFor());
                } catch (InterruptedException ex) {
                    log.error(ex, ex);
                }
                try {
                    // Closes the process's standard input after it exits.
                    process.getOutputStream().close();
                } catch (IOException ex) {
                    log.error(ex, ex);
                }
                // Window state and menu changes are made on the AWT event thread.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        setMinimized(false);
                        context.toMainMenu();
                    }
                });
            }
        }, "RunnerModule");
        // A daemon thread does not keep the JVM alive if the application exits while the program
        // is still running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Both the maximizer and the frame's own state are set, each only when present.
     */
    private void setMinimized(boolean minimized) {
        if (frameMaximizer != null) {
            frameMaximizer.setMinimized(minimized);
        }
        if (FrameStore.getFrame() != null) {
            FrameStore.getFrame().setState(minimized ? Frame.ICONIFIED : Frame.NORMAL);
        }
    }

    protected void _restore() {
        context.toMainMenu();
    }
}
