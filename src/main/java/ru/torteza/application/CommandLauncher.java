package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.ProcessExecutor;

/**
 * Исполняет команды сервера из хранилища команд, когда терминал в главном меню (тип модуля 1):
 * 1 - перезагрузка, 2 - перезапуск ПО, 3 - выключение (через SafeReboot), 4 - команда ОС
 * (data - командная строка), 5 - USSD-запрос модему (data - запрос, ответ - в комментарии).
 * Результат каждой команды (0 - выполнена, 1 - ошибка) отправляется на сервер.
 */
public class CommandLauncher implements Runnable, ModuleTypeListener {

    public static final int REBOOT = 1;
    public static final int RESTART = 2;
    public static final int POWEROFF = 3;
    public static final int EXEC = 4;
    public static final int USSD = 5;

    private final Logger log = Logger.getLogger("net");
    private final CommandStore commandStore;
    private final ClientInterface clientInterface;
    @SuppressWarnings("unused")
    private final PrinterQueue printerQueue;
    private final ProcessExecutor executor;
    private final SerialPort modemPort;
    private volatile int moduleType;

    public CommandLauncher(CommandStore commandStore, ClientInterface clientInterface, PrinterQueue printerQueue,
            ProcessExecutor executor, SerialPort modemPort) {
        this.commandStore = commandStore;
        this.clientInterface = clientInterface;
        this.printerQueue = printerQueue;
        this.executor = executor;
        this.modemPort = modemPort;
    }

    @Override
    public void onChange(int moduleType) {
        this.moduleType = moduleType;
    }

    @Override
    public void run() {
        log.info("Start thread");
        while (!Thread.currentThread().isInterrupted()) {
            Command c = commandStore.peek();
            if (c != null && moduleType == 1) {
                CommandResult r = new CommandResult();
                r.setId(c.getId());
                try {
                    log.info("Исполняю команду id=" + c.getId() + ", тип=" + c.getType() + ", данные=" + c.getData());
                    r.setComment(execute(c));
                    r.setResult(0);
                } catch (Exception ex) {
                    log.error("Ошибка исполнения команды " + c.getId(), ex);
                    r.setResult(1);
                    r.setComment(String.valueOf(ex.getMessage()));
                }
                commandStore.remove(c);
                clientInterface.send(r);
                if (r.getResult() == 0) {
                    afterSend(c.getType());
                }
                continue;
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop thread");
    }

    private String execute(Command c) throws Exception {
        switch (c.getType()) {
            case REBOOT:
            case RESTART:
            case POWEROFF:
                return "accepted";
            case EXEC:
                int code = OsDetector.current() == 1
                        ? executor.execute("/bin/sh", "-c", c.getData())
                        : executor.execute("cmd", "/c", c.getData());
                if (code != 0) {
                    throw new Exception("exit code " + code);
                }
                return "exit code 0";
            case USSD:
                if (modemPort == null) {
                    throw new Exception("Модем не настроен");
                }
                ConnectionManager manager = ManagerFactory.getInstance().getManager();
                synchronized (manager) {
                    manager.disconnectAll();
                    GenericModemApi modem = new GenericModemApi(modemPort);
                    try {
                        modem.open();
                        new ModemIniter(modem).process();
                        return modem.executeUssd(c.getData(), true);
                    } finally {
                        modem.close();
                    }
                }
            default:
                throw new Exception("Неизвестный тип команды " + c.getType());
        }
    }

    /**
     * Перезагрузка, перезапуск и выключение - после отправки результата
     */
    private void afterSend(int type) {
        switch (type) {
            case REBOOT:
                DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_COMMAND_REBOOT);
                SafeReboot.getInstance().reboot();
                break;
            case RESTART:
                DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_COMMAND_REBOOT);
                SafeReboot.getInstance().restart(DaemonUtil.EXIT_FLAG_COMMAND_REBOOT);
                break;
            case POWEROFF:
                SafeReboot.getInstance().poweroff();
                break;
        }
    }
}
