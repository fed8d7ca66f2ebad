/*
 * Serializes all printer work onto one worker thread. Callers enqueue operations, group
 * operations, custom documents, money collections and report requests, and run() polls one item
 * per pass, opening and initializing the device first when its port is closed. When the queue is
 * empty, at most every 7 s, it refreshes the check number and device status and pushes the status
 * to observers. For a fiscal register before 6 a.m. it may also correct the device clock. Each
 * pass holds the sync monitor, which reportAndWait also takes, so synchronous reports never
 * interleave with queued jobs. setPrinter must be called before run() starts, since printer and
 * deviceType are read on every pass.
 */
package ru.torteza.hardware.device.print.queue;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.adv.AdvExtractor;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.utils.CommonUtils;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.ThreadUtil;

public class BasePrinterQueue implements PrinterQueue {

    /**
     * Minimum gap in ms between idle status polls in run(); a poll also fires while last is still
     * 0.
     */
    private final static int UPDATE_TIMEOUT = 7000;

    /**
     * Minimum gap in ms between clock checks (6,600,000 ms = 110 minutes). With the hour < 6 rule,
     * at most four checks can fall inside the 0–6 window, e.g. at 0:10, 2:00, 3:50 and 5:40.
     */
    private final static int TIME_CORRECT_TIMEOUT = 6600000;

    /**
     * Holds Operation, GroupOperation, CustomData, MoneyCollection, ReportRequest and ReportByDate
     * items; producers add without taking sync, and only run() polls.
     */
    private final ConcurrentLinkedQueue<Object> queue;

    /**
     * Held for each whole worker pass and by reportAndWait, so a synchronous report waits for the
     * current job to finish, and the worker waits until the report returns.
     */
    private final Object sync;

    /**
     * Plain HashSets iterated on the worker thread; observers are told of every status change, and
     * listeners get device info after every successful open.
     */
    private final Set<PrinterStatusObserver> observers;

    private final Set<PrinterInfoListener> listeners;

    private Printer printer;

    /**
     * Time in ms of the last idle poll; 0 means never polled, which forces the first poll.
     */
    private long last;

    /**
     * Time in ms of the last clock check, whatever the hour was; 0 forces a check at the first
     * eligible idle poll.
     */
    private long lastTimeCorrection;

    /**
     * Read by caller threads in print() and printGroup(), hence volatile; while true, those
     * methods only log and drop the operation.
     */
    private volatile boolean lockOnTimeCorrection;

    private final Logger log;

    /**
     * Level captured at construction; restored after printObject lowers logging to WARN for masked
     * operations and after each port error.
     */
    private final Level logLevel;

    /**
     * Cached value from printer.nextCheckNumber(), refreshed after each printed item and at each
     * idle poll.
     */
    private short lastCheck;

    private DeviceType deviceType;

    /**
     * Latest polled status, null until the first idle poll. While it reports not working, queued
     * Operation items are polled and only logged, not printed.
     */
    private PrinterStatus lastStatus = null;

    public BasePrinterQueue() {
        queue = new ConcurrentLinkedQueue<>();
        log = Logger.getLogger("print");
        logLevel = log.getLevel();
        listeners = new HashSet<>();

        sync = new Object();
        observers = new HashSet<>();

    }

    @Override
    public void setPrinter(Printer printer) {
        this.printer = printer;
        // deviceType feeds every RenderData and every status notification, so it must match the
        // printer being driven.
        deviceType = DeviceType.valueOf(printer.getInfo().getDeviceType());
    }

    @Override
    public PrinterType getPrinterType() {
        return printer.getType();
    }

    @Override
    public void addInfoListener(PrinterInfoListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void print(Operation operation) {
        if (operation != null) {
            log.info("Добавлен новый платеж " + operation);
            if (!lockOnTimeCorrection) {
                queue.add(operation);
            } else {
                log.info("ККМ заблокирована на корректировке времени");
            }
        }
    }

    @Override
    public void printGroup(GroupOperation operation) {
        if (operation != null) {
            log.info("Добавлен новый платеж " + operation);
            if (!lockOnTimeCorrection) {
                queue.add(operation);
            } else {
                log.info("ККМ заблокирована на корректировке времени");
            }
        }
    }

    @Override
    public void printCustomDocument(CustomData customData) {
        if (customData != null) {
            log.info("Добавлен новый произвольный документ " + customData);
            queue.add(customData);
        }
    }

    @Override
    public void print(MoneyCollection moneyCollection) {
        if (moneyCollection != null) {
            log.info("Добавлена новая инкассация " + moneyCollection);
            queue.add(moneyCollection);
        }
    }

    @Override
    public void report(ReportRequest request) {
        if (request == null || request.getKkmOperation() == null) {
            throw new NullPointerException();
        }
        log.info("Необходима печать отчета: " + request);
        queue.add(request);
    }

    @Override
    public ReportResult reportAndWait(ReportRequest request) throws Exception {
        if (request == null || request.getKkmOperation() == null) {
            throw new NullPointerException();
        }
        log.info("reportAndWait " + request);
        synchronized (sync) {
            log.info("Необходима печать отчета: " + request);
            ReportResultStub rrs = new ReportResultStub();
            reportRequest(request, rrs);
            if (rrs.getResult() == null) {
                if (rrs.getEx() != null) {
                    throw new Exception(rrs.getEx());
                } else {
                    throw new Exception("Not supported");
                }
            } else {
                return rrs.getResult();
            }
        }
    }

    @Override
    public void report(ReportByDate rbd) {
        // Enqueued as is; the worker passes it to the date-range reportRequest overload.
        log.info("Необходимо распечатать отчет по датам: " + rbd);
        queue.add(rbd);

    }

    @Override
    public ReportResult reportAndWait(ReportByDate request) throws Exception {
        if (request == null) {
            throw new NullPointerException();
        }
        log.info("reportAndWait " + request);
        synchronized (sync) {
            log.info("Необходима печать отчета: " + request);
            ReportResultStub rrs = new ReportResultStub();
            reportRequest(request, rrs);
            if (rrs.getResult() == null) {
                if (rrs.getEx() != null) {
                    throw new Exception(rrs.getEx());
                } else {
                    throw new Exception("Not supported");
                }
            } else {
                return rrs.getResult();
            }
        }
    }

    @Override
    public short getCheckNumber() {
        // Cached value only; it can be up to one poll interval old and does not query the device.
        return lastCheck;
    }

    @Override
    public void run() {
        log.info("Start thread");

        log.info("Handler: BasePrinterQueue");

        int errCount = 0;
        // Each pass clears the lock, takes sync, polls at most one item and either prints it or
        // does an idle poll; the interrupt flag ends the loop.
        while (!(Thread.currentThread().isInterrupted())) {
            // Cleared at the start of every pass, so a lock set before correctTime() lasts only
            // until the next pass begins.
            lockOnTimeCorrection = false;
            synchronized (sync) {
                Object obj = null;
                try {
                    try {
                        obj = queue.poll();
                        // The port is reopened lazily after any close, and listeners receive
                        // device info after every successful open and init, not only the first.
                        if (!printer.isOpen()) {
                            log.info("Пробую открыть порт");
                            printer.open();
                            log.info("Порт успешно открыт. Инициализирую устройство");
                            printer.init();
                            log.info("Устройство инициализировано. Отправляю info");
                            for (PrinterInfoListener pil : listeners) {
                                pil.onInfo(printer.getInfo());
                            }
                            log.info("Успех");
                        }
                        if (obj != null) {
                            log.info("Запрашиваю статус принтера");
                            // Non-Operation items (custom documents, collections, reports) print
                            // even when the last status shows an error. A null lastStatus means no
                            // poll yet and allows printing.
                            if (lastStatus == null || lastStatus.isWork() || !(obj instanceof Operation)) {
                                printObject(obj);
                                // After a printed item the worker spends 4 s before querying the
                                // check number and 2 s more afterwards, so each printed item
                                // occupies it for about 6 s.
                                Thread.sleep(4000);
                                lastCheck = printer.nextCheckNumber();
                                log.debug("Получен следующий номер чека: " + lastCheck);
                            } else {
                                log.info("Принтер в ошибке, не посылаем на печать");
                            }
                            Thread.sleep(2000);

                        } else if ((last == 0) || (Math.abs(System.currentTimeMillis() - last) > UPDATE_TIMEOUT)) {
                            lastCheck = printer.nextCheckNumber();
                            log.debug("Получен следующий номер чека: " + lastCheck);
                            last = System.currentTimeMillis();
                            PrinterStatus ps = null;

                            // a fresh error after a working state is re-checked a few times before being reported
                            for (int i = 0; i < 4; i++) {
                                // At most four reads with 1.5 s pauses, about 4.5 s. Example:
                                // previous status working, reads give error, error, working, so
                                // the loop breaks at i = 2 with ps working. If lastStatus is null
                                // or already an error, the first read is final.
                                ps = printer.getStatus();
                                if (!ps.isWork() && lastStatus != null && lastStatus.isWork()) {
                                    if (i != 3) {
                                        ThreadUtil.sleep(1500);
                                    }
                                } else {
                                    break;
                                }
                            }

                            // lastStatus is replaced only when the new status differs by equals;
                            // observers are notified below either way.
                            if (!ps.equals(lastStatus)) {
                                log.debug("Текущий статус: " + ps);
                                lastStatus = ps;
                            }

                            // lastTimeCorrection is updated even when the hour is 6 or later, so a
                            // daytime check still uses up the 110-minute interval.
                            if (((lastTimeCorrection == 0) || (Math.abs(System.currentTimeMillis() - lastTimeCorrection) > TIME_CORRECT_TIMEOUT))
                                    && printer.getType() == PrinterType.Kkm) {
                                lastTimeCorrection = System.currentTimeMillis();
                                // Uses the JVM's default time zone and local hour.
                                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                if (hour < 6) {
                                    log.info("Проверяем время ККМ");
                                    Kkm kkm = (Kkm) printer;
                                    if (kkm.isNeedCorrectTime()) {
                                        // Observers first get a synthetic status from the
                                        // four-flag constructor, then the polled ps after
                                        // correctTime() returns.
                                        lockOnTimeCorrection = true;
                                        notifyPrinterStatus(deviceType.getDeviceClass(), new PrinterStatus(false, true, false, false));
                                        kkm.correctTime();
                                    }
                                }
                            }

                            notifyPrinterStatus(deviceType.getDeviceClass(), ps);

                            // Reset only by a successful idle poll, not by a printed item.
                            errCount = 0;
                        }
                        Thread.sleep(50);
                    } catch (IOException ex) {
                        // printObject may have left the level at WARN when an IOException broke
                        // off a masked operation.
                        log.setLevel(logLevel);
                        Thread.sleep(3000);
                        log.error("Ошибка при работе с портом", ex);
                        printer.close();
                        // The error status is sent once per failure streak. errCount is 0, 1, 2, 3
                        // at the first four failures, so the notice goes out on the fourth; after
                        // that the counter stops at 10 and cannot equal 3 again until an idle poll
                        // resets it.
                        if (errCount == 3) {
                            log.error("Слишком много ошибок, отсылаю ошибочный статус на cервер");
                            PrinterStatus ps = new PrinterStatus();
                            ps.setOnline(false);

                            notifyPrinterStatus(deviceType.getDeviceClass(), ps);
                        }

                        if (errCount < 10) {
                            errCount++;
                        }
                        if (obj != null && obj instanceof KkmOperation) {
                        }
                    }
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag so the while condition sees it and the loop ends
                    // after sync is released.
                    Thread.currentThread().interrupt();
                }
            }
            // Sleeping outside sync gives reportAndWait callers a chance to take the monitor
            // between passes.
            ThreadUtil.sleep(100);
        }
        printer.close();
        log.info("Stop thread");
    }

    /**
     * Dispatches on runtime type. GroupOperation is tested before Operation, so an item that is
     * both goes to printGroup. For operations that CommonUtils says must not be logged, logging is
     * raised to WARN during printing and restored at the end.
     */
    private void printObject(Object obj) throws IOException {
        log.info("Извлекли следующий чек из очереди. Отправили устройству");
        if (obj instanceof Operation && !CommonUtils.isCanLog((Operation) obj)) {
            log.info("Не логируем печать чека, имеются маскированные атрибуты");
            log.setLevel(Level.WARN);
        }
        if (obj instanceof GroupOperation) {
            GroupOperation op = (GroupOperation) obj;
            printer.printGroup(op, getRenderData(op.getService(), op));
        } else if (obj instanceof Operation) {
            Operation op = (Operation) obj;
            printer.print(op, getRenderData(op.getService(), op));
        } else if (obj instanceof CustomData) {
            CustomData customData = (CustomData) obj;
            printer.print(customData, getRenderData(customData));
        } else if (obj instanceof MoneyCollection) {
            MoneyCollection mc = (MoneyCollection) obj;
            printer.print(mc, getInkassRenderData(mc));
        } else if (obj instanceof ReportRequest) {
            ReportRequest request = (ReportRequest) obj;
            // Queued reports without a listener get a ReportResultAdapter, so reportRequest can
            // always call back.
            ReportResultListener rrl = (request.getListener() != null) ? request.getListener() : new ReportResultAdapter();
            reportRequest(request, rrl);
        } else if (obj instanceof ReportByDate) {
            ReportByDate rbd = (ReportByDate) obj;
            ReportResultListener rrl = (rbd.getListener() != null) ? rbd.getListener() : new ReportResultAdapter();
            reportRequest(rbd, rrl);
        } else {
            log.error("Неизветный тип объекта для печати");
        }
        log.setLevel(logLevel);
        log.info("Печать завершена");
    }

    /**
     * Any KkmOperation not listed in the switch leaves rr null, which is still passed to onResult.
     * IOException goes to onFailure; other exceptions propagate to the caller.
     */
    private void reportRequest(ReportRequest request, ReportResultListener rrl) {
        if (printer.getType() == PrinterType.Kkm) {
            try {
                Kkm kkm = (Kkm) printer;
                ReportResult rr = null;
                switch (request.getKkmOperation()) {
                    case FormReportX:
                        rr = kkm.formReportX();
                        break;
                    case FormReportZ:
                        rr = kkm.formReportZ();
                        break;
                    case FormReportZMem:
                        rr = kkm.formReportZMem();
                        break;
                    case CloseReportZToMem:
                        rr = kkm.closeReportZToMem();
                        break;
                }
                log.info("result=" + rr);
                rrl.onResult(rr);
            } catch (IOException ex) {
                rrl.onFailure(ex);
            }
        } else {
            rrl.onUnsupport();
        }
    }

    private void reportRequest(ReportByDate rbd, ReportResultListener rrl) {
        // Checks with instanceof Kkm, while the ReportRequest overload checks getType().
        if (printer instanceof Kkm) {
            try {
                Kkm kkm = (Kkm) printer;
                // The third argument is the inverse of isDetailed().
                rrl.onResult(kkm.formReportDateRange(rbd.getBegin(), rbd.getEnd(), !rbd.isDetailed(), rbd.getPassword()));
            } catch (IOException ex) {
                rrl.onFailure(ex);
            }
        } else {
            rrl.onUnsupport();
        }
    }

    private String getAdvContent(int idService) {
        CheckAdv adv = AdvExtractor.extractCheckAdv(idService);
        log.info("Извлечено рекламное сообщение: " + adv);
        // Null when AdvExtractor finds no advertisement for the service.
        return (adv == null) ? null : adv.getContent();
    }

    /**
     * Also fills the operation itself: bank and payment system are always overwritten, while
     * dealer and point are set only when null. A non-empty service render name wins over the point
     * default. On ReferenceException the remaining reference fields stay unset, but the device
     * fields below are still set.
     */
    private RenderData getRenderData(Service service, Operation operation) {
        RenderData data = new RenderData();
        data.setAdvertisement(getAdvContent(service.getId()));
        try {
            ReferenceManager rm = ReferenceManager.getInstance();

            operation.setBank(rm.getBank());
            operation.setPaymentSystem(rm.getPaymentSystem());
            if (operation.getDealer() == null) {
                operation.setDealer(rm.getDealer());
            }
            if (operation.getPoint() == null) {
                operation.setPoint(rm.getPoint());
            }

            if (service.getCheckRender() == null
                    || service.getCheckRender().isEmpty()) {
                if (rm.getPointOptions() != null) {
                    data.setRenderName(rm.getPointOptions().getCheckRender());
                }
            } else {
                data.setRenderName(service.getCheckRender());
            }

            if (rm.getPointOptions() != null) {
                data.setUseFiscalDepartments(rm.getPointOptions().isUseFiscalDepartments());
                log.info("Бить комиссию по разным отделам: " + rm.getPointOptions().isUseFiscalDepartments());
            }

        } catch (ReferenceException e) {

        }
        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);
        data.setFiscalMode(printer instanceof Kkm);
        return data;
    }

    /**
     * Overwrites all four reference fields of the collection and takes the render name from the
     * point options' inkass render.
     */
    private RenderData getInkassRenderData(MoneyCollection mc) {
        RenderData data = new RenderData();
        try {
            ReferenceManager rm = ReferenceManager.getInstance();

            mc.setBank(rm.getBank());
            mc.setPaymentSystem(rm.getPaymentSystem());
            mc.setDealer(rm.getDealer());
            mc.setPoint(rm.getPoint());

            data.setRenderName(rm.getPointOptions().getInkassRender());
        } catch (ReferenceException e) {
        }
        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);
        data.setFiscalMode(printer instanceof Kkm);
        return data;
    }

    /**
     * An explicit template wins over the service's render name; the advertisement is added only
     * when a service is present.
     */
    private RenderData getRenderData(CustomData customData) {
        RenderData data = new RenderData();
        if (customData.getService() != null) {
            data.setAdvertisement(getAdvContent(customData.getService().getId()));
        }
        try {
            ReferenceManager rm = ReferenceManager.getInstance();

            customData.setBank(rm.getBank());
            customData.setPaymentSystem(rm.getPaymentSystem());
            customData.setDealer(rm.getDealer());
            customData.setPoint(rm.getPoint());
            if (customData.getTemplate() != null) {
                data.setRenderName(customData.getTemplate());
            } else if (customData.getService() != null) {

                data.setRenderName(customData.getService().getCheckRender());
            }

        } catch (ReferenceException e) {
        }

        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);
        data.setFiscalMode(printer instanceof Kkm);
        return data;
    }

    @Override
    public void addObserver(PrinterStatusObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    /**
     * Runs on the caller's thread, normally the worker, and calls observers in set iteration
     * order.
     */
    private void notifyPrinterStatus(DeviceClass deviceClass, PrinterStatus status) {
        for (PrinterStatusObserver observer : observers) {
            observer.update(deviceClass, status);
        }
    }

    @Override
    public int getFiscalServerStatus() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public PrinterStatus getLastStatus() {
        // Null until the first idle poll has completed.
        return lastStatus;
    }
}
