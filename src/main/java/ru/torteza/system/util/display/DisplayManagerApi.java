/*
 * Eager singleton that turns the monitor on and off through per-OS scripts: both public methods
 * pass a script name to execute, which builds the path and runs it through ProcessExecutor,
 * waiting for it to finish.
 */
package ru.torteza.system.util.display;

import java.io.File;

import org.apache.log4j.Logger;

import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;

/**
 * Включение и выключение монитора сценариями bin/displayOn и bin/displayOff домашней директории
 * программы (в Windows bin/displayOn.cmd, bin/displayOff.cmd), как действия OsApi.
 * Ошибка сценария только пишется в лог.
 */
public class DisplayManagerApi {

    private static final DisplayManagerApi instance = new DisplayManagerApi();

    private final ProcessExecutor executor = new ProcessExecutor();
    private final Logger log = Logger.getLogger("app");

    private DisplayManagerApi() {
    }

    public static DisplayManagerApi getInstance() {
        return instance;
    }

    public void displayOn() {
        execute("displayOn");
    }

    public void displayOff() {
        execute("displayOff");
    }

    private void execute(String name) {
        String cmd = PathUtils.getAppHome() + File.separator + "bin" + File.separator + name
                + (OsDetector.current() == OsDetector.WINDOWS ? ".cmd" : "");
        try {
            // Blocks the calling thread until the script exits, since ProcessExecutor.execute
            // reads its output and waits.
            int code = executor.execute(new String[]{cmd});
            if (code != 0) {
                log.error("Команда " + name + " завершилась с кодом " + code);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so a caller looping on it still stops.
            Thread.currentThread().interrupt();
            log.error("Команда " + name + " прервана");
        } catch (Exception ex) {
            log.error("Ошибка выполнения " + name, ex);
        }
    }
}
