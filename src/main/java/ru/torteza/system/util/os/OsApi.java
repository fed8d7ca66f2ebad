package ru.torteza.system.util.os;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;

/**
 * Действия с операционной системой. Каждое выполняет свой сценарий из каталога bin домашней
 * директории программы: bin/&lt;имя действия&gt; (в Windows bin/&lt;имя действия&gt;.cmd),
 * например bin/rebootModem. Ненулевой код завершения сценария - ошибка.
 */
public class OsApi {

    private static final OsApi instance = new OsApi();

    private ProcessExecutor executor = new ProcessExecutor();

    private OsApi() {
    }

    public static OsApi getInstance() {
        return instance;
    }

    public void setExecutor(ProcessExecutor executor) {
        this.executor = executor;
    }

    /**
     * @param offset смещение от UTC в целых часах
     * @return код завершения сценария, 0 - успех
     */
    public int setTimeZone(int offset) throws OsException {
        return execute("setTimeZone", "" + offset);
    }

    /**
     * Время передаётся одним параметром вида "2024-01-31 23:59:59"
     *
     * @return код завершения сценария, 0 - успех
     */
    public int setLocalTime(Date date) throws OsException {
        return execute("setLocalTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
    }

    public void startVpn() throws OsException {
        check("startVpn");
    }

    public void stopVpn() throws OsException {
        check("stopVpn");
    }

    /**
     * @param params параметры сценария через пробел, например "/dev/ttyUSB0 AT+CFUN=1,1"
     */
    public void rebootModem(String params) throws OsException {
        check("rebootModem", split(params));
    }

    /**
     * @param params параметры сценария через пробел (таймаут перезагрузки компьютера)
     */
    public void initWatchdog(String params) throws OsException {
        check("initWatchdog", split(params));
    }

    /**
     * Запуск измерения уровня GSM-сигнала; сценарий не ожидается
     */
    public void openControlGSM() throws OsException {
        start("openControlGSM");
    }

    public void openControlPanel() throws OsException {
        start("openControlPanel");
    }

    /**
     * Сценарию передаются идентификатор и логин пользователя сервисного меню
     */
    public void startCMSetup(String userId, String login) throws OsException {
        start("startCMSetup", userId, login);
    }

    private void check(String name, String... params) throws OsException {
        int code = execute(name, params);
        if (code != 0) {
            throw new OsException("Команда " + name + " завершилась с кодом " + code);
        }
    }

    private int execute(String name, String... params) throws OsException {
        try {
            return executor.execute(command(name, params));
        } catch (IOException ex) {
            throw new OsException(ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new OsException(ex);
        }
    }

    private void start(String name, String... params) throws OsException {
        try {
            executor.start(command(name, params));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    private static String[] command(String name, String... params) {
        String[] cmd = new String[params.length + 1];
        cmd[0] = PathUtils.getAppHome() + File.separator + "bin" + File.separator + name
                + (OsDetector.current() == OsDetector.WINDOWS ? ".cmd" : "");
        System.arraycopy(params, 0, cmd, 1, params.length);
        return cmd;
    }

    private static String[] split(String params) {
        return params.trim().isEmpty() ? new String[0] : params.trim().split("\\s+");
    }
}
