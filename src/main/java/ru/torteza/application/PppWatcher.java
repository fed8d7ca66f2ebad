package ru.torteza.application;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.module.ModuleTypeListener;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ConnectionState;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.ThreadUtil;

/**
 * Поток, отвечающий за мониторинг ppp-соединения.
 */
public class PppWatcher implements Runnable, ModuleTypeListener {

    // текущее активное соединение
    private String connectionName;

    private Logger log;

    // время последнего разрыва соединения
    private long lastDisconnect;

    // менеджер соединений
    private ConnectionManager manager;

    // Список доступных соединений ppp
    private List<String> connections;

    //Текущий активный модуль связи
    private int currentModule;

    /**
     * lastDisconnect starts at construction time, so the first forced disconnect can come only
     * after a full timeout has passed since startup.
     */
    public PppWatcher(String connectionName) {
        this.connectionName = connectionName;
        manager = ManagerFactory.getInstance().getManager();
        lastDisconnect = System.currentTimeMillis();
        log = Logger.getLogger("ppp");
        // With additivity off, "ppp" messages go only to this logger's own appenders and not to
        // the root logger's.
        log.setAdditivity(false);
    }

    @Override
    public void onChange(int moduleType) {
        // Forced disconnects in run() happen only while this value is 1.
        currentModule = moduleType;
    }

    @Override
    public void run() {
        log.info("Thread start");

        //список всех соединений, установленных на терминале
        connections = Arrays.asList(manager.getConnectionsList());
        log.info("Доступные ppp-соединения: " + connections);
        log.info("Соединение для работы ПО: " + connectionName);

        //если не задали при запуске, то берем подходящее
        //из списка доступных соединений ppp
        connectionName = getConnectionName();
        log.info("Реальное соединение для работы ПО: " + connectionName);

        //Ждем 15 секунд после включения сервиса
        ThreadUtil.sleep(15 * 1000);

        int errCountRas = 0;
        int errCount756 = 0;

        // Each pass does one disconnect-or-check step and then sleeps two minutes. An interrupt
        // ends the loop once the current pass is done.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                //!WARNING только из одного потока можно выбросить соединение - этот
                //Только при этом условии мы можем обнулить время lastDisconnect
                synchronized (manager) {

                    //Получаем таймаут разрыва связи
                    long timeout = getTimeOut();

                    //если таймаут задан
                    if (
                            timeout > 0
                            //если уже время не разрывать  cоединение,
                            //тогда разрываем его начиная с $lastDisconnect+$timeout, этим моментом,
                            //как бы досрочно
                            && System.currentTimeMillis() - lastDisconnect > timeout
                            //Если в данный момент наше соединение может быть невалидно,
                            && currentModule == 1
                            ) {

                        log.info("Не разрывали связь в течении заданного периода. Пробую разорвать");
                        // The time is reset before disconnectAll, so a failed disconnect still
                        // waits a full timeout before the next try.
                        lastDisconnect = System.currentTimeMillis();
                        log.info("Пытаюсь остановить все соединения");
                        OperationResult or = manager.disconnectAll();
                        log.info("Результат останова: " + or);
                        log.info("Спим 20 секунд");
                        // An interrupt during this sleep goes to the InterruptedException handler
                        // below, which re-sets the flag so the loop stops.
                        Thread.sleep(20 * 1000);
                        log.info("Продолжаем опрос соединения");
                    } else {

                        //проверить состояние соединения, которое мы считаем активным
                        log.info("Запрашиваю статус соединения: ");
                        int res = manager.getConnectionState(connectionName);

                        if (res == ConnectionState.ERROR) {
                            log.info("Ошибка при получении состояния соединения: " + res);
                            OperationResult lastError = manager.getLastError();
                            log.info("Расшифровка ошибки: " + lastError);
                            // Thanks to short-circuit evaluation, the counter grows only on codes
                            // 1722, 1727 or 1723. Other error codes leave it as it is. The test is
                            // for exactly 2, so the reboot branch runs once per run of failures.
                            // The counter is cleared only by an OK_CONNECTED or OK_DISCONNECTED
                            // status.
                            if (
                                    //если в резульатет 1722 - отказ службы RPC,
                                    // 1727 - ошибка (на max3g)
                                    // 1723 - RPC не может обнаружить вызываемый элемент. [обычно так происходит, когда(а) введенный вами адрес удалённой процедуры был ошибочен, или (б) вызываемый транспортный поставщик не смог принять вызов.]
                                    (lastError.getResult() == 1722 || lastError.getResult() == 1727 || lastError.getResult() == 1723)

                                    //и такая ошибка 2 раза была,
                                    //тогда лучше перезапустить сам терминал, скорей всего вирусы боятся вешаем
                                    && (++errCountRas == 2)) {


                                log.info("Более 2 последовательных ошибок с кодом 1722(отказ службы RPC). Подозрение на вирусы. Перезагружаю терминал");

                                //создаем файлик EXIT_FLAG_RPC
                                DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_RPC);
                                //перезагрузка терминала
                                SafeReboot.getInstance().reboot();
                            }
                        } else if (res == ConnectionState.OK_CONNECTED) {
                            //обнуляем количество ошибок 1722
                            errCountRas = 0;
                            log.info("Соединение уже установлено. Нет необходимости в запуске");

                        } else if (res == ConnectionState.OK_DISCONNECTED) {
                            //обнуляем количество ошибок 1722
                            errCountRas = 0;
                            log.info("Соединение не установлено. Запускаю");
                            OperationResult or = manager.connect(connectionName);
                            log.info("Запуск соединения завершился с результатом: " + or);
                            // The counter is cleared only by a connect result other than 756.
                            // ERROR and OK_CONNECTED states keep it. The reboot runs on the fifth
                            // consecutive 756.
                            if (or.getResult() == 756) {
                                errCount756++;
                                if (errCount756 == 5) {
                                    log.info("Более 5 последовательных ошибок с кодом 756. Перезагружаю терминал");
                                    //создаем файлик EXIT_FLAG_NETWORK_ERROR
                                    DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_NETWORK_ERROR);
                                    //перезагрузка терминала
                                    SafeReboot.getInstance().reboot();
                                }
                            } else {
                                errCount756 = 0;
                            }
                        }
                    }
                }

            } catch (InterruptedException ex) {
                // Re-setting the flag makes the while condition end the loop.
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                // Any other failure is only logged, so the watcher keeps running.
                log.error("Неизвестная ошибка", ex);
            }
            //Список активных соединений
            log.info("Список активных ppp соединений: " + Arrays.toString(manager.getActiveConnectionsList()));

            //спим 2 минуты
            ThreadUtil.sleep(120 * 1000);
        }
        log.info("Thread stop");
    }

    /**
     * Converts the configured seconds to milliseconds. It returns 0 when the options are null or a
     * ReferenceException is thrown, and 0 turns off forced disconnects.
     */
    private long getTimeOut() {
        long timeout = 0;
        try {
            PointOptions po = ReferenceManager.getInstance().getPointOptions();
            if (po != null) {
                timeout = po.getDisconnectTimeout() * 1000;
            }
        } catch (ReferenceException e) {
            //ignore
        }
        return timeout;
    }

    /**
     * A non-empty explicit name always wins. Otherwise this returns the first listed name equal to
     * "paylogic" or "telepay", ignoring case, or null if there is none.
     */
    private String getConnectionName() {
        //если соединение задано явно
        if (connectionName != null && !connectionName.isEmpty()) {
            return connectionName;
        }

        if (connections != null && !connections.isEmpty()) {
            for (String name : connections) {
                if (name.equalsIgnoreCase("paylogic") || name.equalsIgnoreCase("telepay")) {
                    return name;
                }
            }
        }
        return null;
    }
}
