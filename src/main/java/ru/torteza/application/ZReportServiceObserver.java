/*
 * Runs as a background loop that periodically saves a service z-report snapshot together with the
 * current cash and coin collection sums. run first polls every 10 seconds until ReferenceManager
 * exposes a point. On each pass it copies the point attributes "zreport-service-interval" and
 * "zreport-service-time-snap" into ServiceZReportStorage and calls flushZReport. It then sleeps
 * for either the fixed interval or until the next snapshot time, and afterwards calls
 * saveMoneyCollectionInfo. The two collection handlers supply the keepers whose sums go into the
 * snapshot.
 */
package ru.torteza.application;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.system.util.TimeUtil;

public class ZReportServiceObserver implements Runnable {

    //логгер
    private Logger log;

    private MoneyCollectionHandler cashCollectionHandler;

    private MoneyCollectionHandler coinCollectionHandler;

    private static final long DAY = 86400000L;

    /**
     * A null handler is caught here and only logged, so the object is still created. Both handler
     * fields then stay null, because the assignments come after both checks.
     */
    public ZReportServiceObserver(MoneyCollectionHandler cashCollectionHandler, MoneyCollectionHandler coinCollectionHandler) {
        try {
            log = Logger.getLogger("print");
            // Additivity off keeps these messages out of the parent loggers' appenders.
            log.setAdditivity(false);

            if (cashCollectionHandler == null) {
                throw new IllegalArgumentException("Нуждаюсь в cashCollectionHandler");
            }
            if (coinCollectionHandler == null) {
                throw new IllegalArgumentException("Нуждаюсь в coinCollectionHandler");
            }

            this.cashCollectionHandler = cashCollectionHandler;
            this.coinCollectionHandler = coinCollectionHandler;

            log.info("ZReportServiceObserver: success init");
        } catch (IllegalArgumentException ex) {
            log.error(Arrays.toString(ex.getStackTrace()), ex);
        }
    }

    @Override
    public void run() {
        try {
            ReferenceManager rm = ReferenceManager.getInstance();
            // Polls until a point is available or the thread is interrupted; an interrupt during
            // Thread.sleep throws InterruptedException, which the outer catch turns into the end
            // of run.
            while ((rm == null || (rm != null && rm.getPoint() == null)) && !(Thread.currentThread().isInterrupted())) {
                log.info("ZReportServiceObserver: Свойства точки ещё не загружены, спим 10секунд, и подгружаем снова");
                rm = ReferenceManager.getInstance();
                Thread.sleep(10000);
            }
            while (!Thread.currentThread().isInterrupted()) {

                // Fetched again on each pass so changed point attributes are picked up before
                // every sleep.
                rm = ReferenceManager.getInstance();

                log.info("ZReportServiceObserver: Получены свойства точки, ищем время формирования снэпшота z-отчёта или интервал цикла");
                //ищем время формирования снэпшота z-отчёта или переодичность цикла
                ServiceZReportStorage szrs = ServiceZReportStorage.getInstance();

                /*Если интервал был указан в свойствах, значит устанавливаем его*/
                if (rm != null && rm.getPoint() != null
                        && rm.getPoint().getAttributes() != null) {

                    String zreportServiceTimeInterval = rm.getPoint().getAttributes().get("zreport-service-interval");

                    // Only a positive value is applied; a non-numeric value throws
                    // NumberFormatException, which reaches the outer catch and ends the whole
                    // loop.
                    if (zreportServiceTimeInterval != null && !zreportServiceTimeInterval.isEmpty() && Long.parseLong(zreportServiceTimeInterval) > 0) {
                        log.info("ZReportServiceObserver: Интервал взятый из настроек точки: " + zreportServiceTimeInterval);
                        szrs.setTimeInterval(Long.parseLong(zreportServiceTimeInterval));
                    }

                    /*Если время формирования снапшота (в течении дня) указано, значит устанавливаем*/
                    String zreportServiceSnapshotTime = rm.getPoint().getAttributes().get("zreport-service-time-snap");

                    if (zreportServiceSnapshotTime != null && !zreportServiceSnapshotTime.isEmpty()) {
                        log.info("ZReportServiceObserver: Время формирования снапшота(в течении дня) взятый из настроек точки: " + zreportServiceSnapshotTime);
                        // The value is used as an hour of day below; a non-numeric value also ends
                        // the loop through the outer catch.
                        szrs.setTimeSnapshot(Integer.parseInt(zreportServiceSnapshotTime));
                    }

                    szrs.flushZReport();

                }
                //время которое спит сервис
                long interval;

                //интервал для повторения цикла таймером
                if (szrs.getTimeInterval() > 0) {
                    // A positive stored interval takes precedence over the snapshot hour and is
                    // slept as milliseconds.
                    interval = szrs.getTimeInterval();
                } else {
                    //Текущее время
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    long now = c.getTimeInMillis();

                    //время в течении дня когда формируется снэпшот
                    if (szrs.getTimeSnapshot() > 0 && szrs.getTimeSnapshot() < 24) {
                        c.set(Calendar.HOUR_OF_DAY, szrs.getTimeSnapshot());
                    } else {
                        log.info("ZReportServiceObserver: Используем стандартное время формирования снэпшота z-отчёта - полночь и одна минута");
                        c.add(Calendar.DAY_OF_MONTH, 1);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                    }
                    // The minute is always 1 with seconds and milliseconds zeroed, e.g. hour 3
                    // gives 03:01:00.000.
                    c.set(Calendar.MINUTE, 1);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);

                    // Example: at 14:00 with hour 3, the target 03:01 today lies 10h59m in the
                    // past, so nInterval is negative and adding DAY gives 13h01m until 03:01
                    // tomorrow.
                    long nInterval = c.getTimeInMillis() - now;
                    //если дельта меньше нуля, добавляем сутки и дельта теперь положительная
                    if (nInterval < 0L) {
                        nInterval = DAY + nInterval;
                        // Still zero or negative only if the target was at least a full DAY behind
                        // now; TimeUtil.untilMidnight then supplies the sleep.
                        if (nInterval > 0L) {
                            interval = nInterval;
                        } else {
                            log.info("ZReportServiceObserver:Интервал меньше нуля. Засыпаем до конца суток");
                            interval = TimeUtil.untilMidnight();
                        }
                    } else {
                        // The target is still ahead, e.g. at 01:30 with hour 3 the sleep is 1h31m.
                        interval = nInterval;
                    }
                }
                log.info("ZReportServiceObserver: Засыпаем на " + interval);
                // Saving happens only after the sleep, so the first snapshot is written one full
                // interval or wait after start.
                Thread.sleep(interval);
                saveMoneyCollectionInfo();
            }
        } catch (Exception ex) {
            // Any exception, including a parse failure or an interrupt during sleep, ends the
            // loop; the interrupt flag is set again on the way out.
            Thread.currentThread().interrupt();
            log.error(Arrays.toString(ex.getStackTrace()), ex);
        }
    }

    //сохраняем данные о собраных денегах
    public void saveMoneyCollectionInfo() {
        // Public, so it can also be called outside run. It saves only when the current snapshot's
        // count is positive; a count of zero or less only logs.
        try {
            ServiceZReportStorage reportStorage = ServiceZReportStorage.getInstance();
            if (reportStorage != null) {
                if (reportStorage.getCurrentSnapshot().getAllCurrentCount() > 0) {
                    log.info("ZReportServiceObserver: Сервисный z-отчёт сохранён автоматически");

                    // Each keeper stays null when its handler, box or keeper is missing, so
                    // setCurrentMCSum may receive one or two nulls.
                    Keeper cashKeeper = null;
                    if (cashCollectionHandler != null && cashCollectionHandler.getBox() != null && cashCollectionHandler.getBox().getKeeper() != null) {
                        cashKeeper = cashCollectionHandler.getBox().getKeeper();
                    }

                    Keeper coinKeeper = null;
                    if (coinCollectionHandler != null && coinCollectionHandler.getBox() != null && coinCollectionHandler.getBox().getKeeper() != null) {
                        coinKeeper = coinCollectionHandler.getBox().getKeeper();
                    }

                    // The keeper sums go into the storage first, and the snapshot is saved after
                    // them.
                    reportStorage.setCurrentMCSum(cashKeeper, coinKeeper);

                    reportStorage.saveCurrentSnapshot();

                } else {
                    log.info("ZReportServiceObserver: Смена не была открыта, так как не было совершено ни одного платежа");
                }
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so a failed save does not stop the loop in run.
            log.error(Arrays.toString(ex.getStackTrace()), ex);
        }
    }
}
