/*
 * Watches network health from two sides. update receives each connection result: a success resets
 * the failure count and online time, and a failure raises the count. run loops every ten seconds
 * and escalates once at least three failures have built up and six minutes have passed since the
 * last check. Depending on ping and on how long there has been no successful connection,
 * escalation stops ppp, resets the modem through the WatchDog, or reboots the terminal. A daemon
 * thread started in the constructor reboots the terminal if run's loop stops reporting in.
 * setWatchDog must be called before run for the watchdog branches to apply.
 */
package ru.torteza.application;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.Ping;

/**
 * Отслеживает время между успешными соединениями.
 * При длительном отсутствии связи перезапускает ppp-соединение, модем или терминал.
 */
public class NetworkObserver implements NetObserver, Runnable {
    /**
     * Number of failures reported through update before the loop may act.
     */
    private final int countLimit = 3;
    private final long timeLimit = 6*60*1000; // 6 минут
    /**
     * Default only: a positive rebootTimeout in the point options, given in minutes, replaces it.
     */
    private final long rebootTimeLimit = 45 * 60 * 1000; // 45 минут
    private final long reconnectTimeLimit = 15 * 60 * 1000; // 15 минут

    private WatchDog watchDog;
    private int count;
    private Logger log;
    private long lastDate; // дата последней проверки
    private long lastOnlineDate; //дата последненго успешного соединения
    private ConnectionManager manager;

    private WatchDogThread wdt;
    private boolean rebootOnNetError;

    public NetworkObserver(boolean rebootOnNetError) {
        this.rebootOnNetError = rebootOnNetError;
        log = Logger.getLogger("watchdog");
        log.setAdditivity(false);
        // lastDate starts ten minutes back, so the six-minute limit is already met and three early
        // failures can trigger escalation right after startup.
        lastDate = System.currentTimeMillis() - 10 * 60 * 1000;
        lastOnlineDate = System.currentTimeMillis();
        manager = ManagerFactory.getInstance().getManager();

        wdt = new WatchDogThread();
        Thread th = new Thread(wdt, "NetworkObserverWatchDog");
        th.setDaemon(true);
        th.start();
    }

    public void setWatchDog(WatchDog watchDog) {
        this.watchDog = watchDog;
    }

    public void update(boolean netError) {
        log.info("Получен новый статус: ошибка=" + netError + " счетчик: " + count);
        if (netError) {                                                         // если ошибка сети
            count++;
        } else {                                                                // если сеть работает
            count = 0;
            // A success pushes back both the next escalation and every offline-time threshold.
            lastDate = lastOnlineDate = System.currentTimeMillis();
        }
    }

    public void run() {
        if (watchDog != null) {
            log.info("Присутствует сторожевой таймер.");
            // The flag marks a start that followed a reboot for lost connectivity, so the modem is
            // reset once before monitoring begins.
            if (rebootOnNetError) {
                log.info("Перезагрузка выполнена изза отсутсвия связи. Пробую перезагрузить модем");
                try {
                    watchDog.resetModem();
                    log.info("Модем успешно перезагружен");
                } catch (IOException ex) {
                    log.error("Сбой при перезагрузке модема", ex);
                }
            } else {
                log.info("Перезагрузка модема не требуется");
            }
        }
        // Used only to log the debug line once per change of count.
        int lastCount = 0;
        while (!Thread.currentThread().isInterrupted()) {
            long now = System.currentTimeMillis();
            if (count >= countLimit && now - lastDate >= timeLimit) {
                log.error("Количество неудачных соединениeй достигло предела".replace('e', 'е'));
                long rebootTime = rebootTimeLimit;
                try {
                    if (ReferenceManager.getInstance().getPointOptions() != null &&
                            ReferenceManager.getInstance().getPointOptions().getRebootTimeout() > 0) {
                        // Minutes become milliseconds: 30 gives 1,800,000. On a ReferenceException
                        // the 45-minute default stays.
                        rebootTime = ReferenceManager.getInstance().getPointOptions().getRebootTimeout()*60*1000;
                    }
                } catch (ReferenceException e) {

                }

                // проверяет соединение еще раз (мало ли какая-то проблема закоротила)
                if (!Ping.isNetworkAlive()) {
                    log.error("Сеть не доступна");
                    // Without a watchdog the modem cannot be reset, so the terminal reboots after
                    // half the time: 2,700,000 / 2 = 1,350,000 ms, which is 22.5 minutes offline.
                    // Before that point only ppp is stopped.
                    if (now - lastOnlineDate >= (watchDog != null ? rebootTime : rebootTime / 2)) {
                        reboot();
                    } else {
                        stopPpp();
                        if (watchDog != null) {
                            log.info("Посылаем команду перезагрузки модема");
                            try {
                                watchDog.resetModem();
                                log.info("Команда успешно послана");
                            } catch (IOException ex) {
                                log.info("Ошибка при посылке комманды", ex);
                            }
                        } else {
                            log.error("Сторожевого таймера нет. Не могу перезагрузить модем");
                        }
                    }
                } else {                                    // сеть работает
                    // With the network reachable but no successful connection, the order is:
                    // reboot past rebootTime, else restart ppp past 15 minutes, else do nothing.
                    if (rebootTime > 0 && now - lastOnlineDate > rebootTime) {  // если между успешными соединениями больше rebootTime
                        log.info("Сеть доступна. Однако успешных соединений не было более 45 минут. Пробую перезагрузить терминал");
                        reboot();
                    } else if (now - lastOnlineDate > reconnectTimeLimit) {             // если между успешными соединениями больше limit
                        log.info("Сеть доступна. Однако успешных соединений не было более 15 минут. Пробую перезапустить соединение");
                        stopPpp();
                    } else {                                           // ничего делать не надо
                        log.info("Сеть доступна. Нет необходимости в перезагрузке модема");
                    }
                }

                // After any escalation, the next one needs fresh failures and another six minutes.
                count = 0;
                lastDate = now;
            } else {
                if (lastCount != count) {
                    log.debug("Количество или время м/д перезагрузками не достигло лимита");
                    lastCount = count;
                }
            }

            // Reports liveness to WatchDogThread on every pass, whether or not action was taken.
            wdt.update();

            ThreadUtil.sleep(10 * 1000);
        }
    }

    private void stopPpp() {
        log.info("Останавливаем ppp-соединение");
        // Holds the shared ConnectionManager's lock, so the disconnect cannot overlap other code
        // that synchronizes on the same manager.
        synchronized(manager) {
            Logger.getLogger("ppp").info("Останавливаем ppp-соединение");
            OperationResult or = manager.disconnectAll();
            log.info("Результат останова: " + or);
        }
    }

    private void reboot() {
            log.info("Связи нет слишком долго. Перезагружаем терминал");
            try {
                // The network-error exit flag is written before the reboot. Any exception from
                // either step is only logged.
                DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_NETWORK_ERROR);
                SafeReboot.getInstance().reboot();
            } catch (Exception ex) {
                log.error("Ошибка при перезагрузке системы", ex);
            }
    }

    /**
     * Waits four minutes, then checks once a minute whether run has called update within the last
     * ten minutes. On the third stale check it reboots the terminal and ends. Stale checks are
     * counted over the thread's lifetime, not only in a row.
     */
    private class WatchDogThread implements Runnable {
        private long lastNotify = System.currentTimeMillis();
        private int counter = 0;
        public void update() {
            lastNotify = System.currentTimeMillis();
        }

        public void run() {
            log.info("NetworkObserverThread start");
            ThreadUtil.sleep(240 * 1000);
            while (!Thread.currentThread().isInterrupted()) {
                ThreadUtil.sleep(60 * 1000);

                if (System.currentTimeMillis() - lastNotify > 10 * 60 * 1000)  {
                    counter++;
                    if (counter == 3) {
                        log.info("Поток наблюдателя блокирован. Перезагружаю терминал");
                        SafeReboot.getInstance().reboot();
                        break;
                    }
                }
            }
            log.info("NetworkObserverThread stop");
        }
    }
}
