package ru.torteza.hardware.device.print.queue.fiscal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.fs.client.ClientFactory;
import ru.torteza.fs.client.ConnectorType;
import ru.torteza.fs.client.FiscalClient;
import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.dayreport.DayReportResponse;
import ru.torteza.fs.client.model.dayreport.DayReportUnprintedResponse;
import ru.torteza.fs.client.model.payment.FiscalData;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.payment.PaymentResponse;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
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
import ru.torteza.hardware.device.print.posprinter.PosPrinter;
import ru.torteza.hardware.device.print.queue.PrinterInfoListener;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.queue.ReportResultAdapter;
import ru.torteza.hardware.device.print.queue.ReportResultListener;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.ThreadUtil;

public class FiscalPrinterQueue implements PrinterQueue {

    /**
     * Number of calls to the fiscal server per operation.
     */
    private static final int ATTEMPS = 3;

    /**
     * Pause in ms after each call to the fiscal server.
     */
    private static final int ATTEMPS_TIMEOUT = 5000;

    /**
     * Minimum interval in ms between printer status polls.
     */
    private final int UPDATE_TIMEOUT = 7000;

    /**
     * Idle time in ms with no queued object before resends start.
     */
    private final int FAKE_SEND_TIMEOUT = 5 * 60 * 1000;

    /**
     * Pause in ms after a failed resend.
     */
    private final int FAKE_SEND_ERROR_TIMEOUT = 60 * 1000;

    /**
     * Age in ms after which a queued resend is dropped.
     */
    private final int FAKE_TIMEOUT = 24 * 60 * 60 * 1000;

    private String dataPath;

    private PosPrinter printer;

    private Set<PrinterStatusObserver> observers;

    private FiscalClient client;

    private ConcurrentLinkedQueue<Object> queue;

    private Logger log;

    private Set<PrinterInfoListener> listeners;

    private final Object sync;

    private short lastCheck;

    private long lastPrinterStatus;

    private Short srvStatus;

    private long lastServerStatus;

    private long lastServerRequest;

    private long lastPayment;

    private long lastFakeError;

    /**
     * Base for generated documents, read from fs.obj at start.
     */
    private FiscalData lastFiscalData;

    private boolean blockOnError;

    private File paymentsFile;

    /**
     * Requests that failed on the server, resent later and persisted in fiscal_queue.obj.
     */
    private LinkedList<PaymentRequest> fakePayments;

    private DeviceType deviceType;
    
    private boolean fqueueOnError;

    private PrinterStatus lastStatus;

    /**
     * Order matters: readDocument needs dataPath, and readData needs paymentsFile. Without
     * terminal.dir, paymentsFile stays null and the resend queue lives only in memory.
     */
    public FiscalPrinterQueue(final String dataPath) {
        if (dataPath == null) {
            throw new NullPointerException("DataPath");
        }
        this.dataPath = dataPath;
        observers = new HashSet<PrinterStatusObserver>();
        queue = new ConcurrentLinkedQueue<Object>();
        listeners = new HashSet<PrinterInfoListener>();
        sync = new Object();
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        readDocument();
        // Only a dealer property equal to "false" (exact case) clears this.
        blockOnError = true;
        if (SystemProp.getTerminalDir() == null) {
            log.error("Не найдено системное свойство terminal.dir");
        } else {
            try {
                paymentsFile = FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "fiscal_queue.obj");
            } catch (Exception ex) {
                log.error(ex, ex);
                paymentsFile = null;
            }
        }
        readData();
    }

    /**
     * Must be called before run; the device type is taken from the printer's info.
     */
    public void setPrinter(final Printer printer) {
        if (printer == null) {
            throw new NullPointerException("Нуждаюсь в printer");
        }
        if (printer.getType() != PrinterType.PosPrinter) {
            throw new IllegalArgumentException("Очередь печати обслуживает только pos-принтеры");
        }
        this.printer = (PosPrinter) printer;
        deviceType = DeviceType.valueOf(printer.getInfo().getDeviceType());
    }

    public void run() {
        log.info("Start thread");
        log.info("Handler: FiscalPrinterQueue");
        // Without a printer, one status is sent and the thread ends at once.
        if (printer == null) {
            notifyPrinterStatus(DeviceClass.FiscalPrinter, new PrinterStatus(false, true, false, false));
            log.info("Stop thread");
            return;
        }
        int errCount = 0;
        while (!Thread.currentThread().isInterrupted()) {
            getServerStatus();
            updateDealerInfo();
            // reportAndWait also takes sync while it writes to the port.
            synchronized (sync) {
                Object obj = null;
                try {
                    try {
                        obj = queue.poll();
                        if (!printer.isOpen()) {
                            log.info("Пробую открыть порт");
                            printer.open();
                            log.info("Порт успешно открыт. Инициализирую устройство");
                            printer.init();
                            log.info("Устройство инициализировано. Отправляю info");
                            DeviceInfo info = printer.getInfo();
                            info.setDeviceClass(DeviceClass.FiscalPrinter.getCode());
                            info.setProto("FS");
                            for (PrinterInfoListener pil : listeners) {
                                pil.onInfo(printer.getInfo());
                            }
                            log.info("Успех");
                        }
                        if (obj != null) {
                            lastPayment = System.currentTimeMillis();
                            log.info("Запрашиваю статус принтера");
                            // When fqueueOnError is off and the last known status is not working,
                            // an Operation is dropped here. It has already been polled and is not
                            // put back. Other queued kinds are still printed.
                            if (fqueueOnError == false && (lastStatus != null && lastStatus.isWork() == false) && obj instanceof Operation) {
                                log.info("Принтер в ошибке, не посылаем на печать");
                            } else {
                                printObject(obj);
                                Thread.sleep(4000);
                                lastCheck = printer.nextCheckNumber();
                                log.debug("Получен следующий номер чека: " + lastCheck);
                            }
                            Thread.sleep(2000);
                        } else {
                            if (lastPrinterStatus == 0 || (System.currentTimeMillis() - lastPrinterStatus) > UPDATE_TIMEOUT) {
                                lastCheck = printer.nextCheckNumber();
                                log.debug("Получен следующий номер чека: " + lastCheck);
                                lastPrinterStatus = System.currentTimeMillis();
                                PrinterStatus ps = null;
                                // Re-reads the status up to 4 times, 1.5 s apart (at most 4.5 s),
                                // only while the previous status was working and the new one is
                                // not. A first read, or a printer that was already failing, takes
                                // a single read.
                                for (int i = 0; i < 4; i++) {
                                    ps = printer.getStatus();
                                    if (ps.isWork() || lastStatus == null || !lastStatus.isWork()) {
                                        break;
                                    }
                                    if (i != 3) {
                                        Thread.sleep(1500);
                                    }
                                }
                                // While the server is not OK, the printer is reported in error
                                // unless the dealer turned blockOnError off. isServerOk is false
                                // until the client exists, so this also applies before the client
                                // is created.
                                if (!isServerOk() && blockOnError && !ps.isError()) {
                                    log.info("Сервер в ошибке, помечаю принтер в ошибку");
                                    ps.setError(true);
                                }
                                // lastStatus is replaced only on change, but observers are
                                // notified on every poll.
                                if (!ps.equals(lastStatus)) {
                                    log.debug("Текущий статус: " + ps);
                                    lastStatus = ps;
                                }
                                notifyPrinterStatus(DeviceClass.FiscalPrinter, ps);
                                errCount = 0;
                            }
                            // Resending starts only after 5 min with nothing taken from the queue.
                            // lastPayment is set for every polled object, even one that was
                            // skipped.
                            if (System.currentTimeMillis() - lastPayment > FAKE_SEND_TIMEOUT) {
                                List<PaymentRequest> toRemove = new LinkedList<PaymentRequest>();
                                for (PaymentRequest pr : fakePayments) {
                                    // Entries with no point time, or older than 24 h, are dropped
                                    // and the file is rewritten before any resend is tried.
                                    if (pr.getPointTime() == null || (System.currentTimeMillis() - pr.getPointTime().getTime()) > FAKE_TIMEOUT) {
                                        log.info("Таймаут переотправки платежа. Удаляю из очереди. " + pr);
                                        toRemove.add(pr);
                                        notifyEvent("FS: " + pr.getAccount() + "-> Таймаут переотправки платежа. Удаляю из очереди.");
                                    }
                                }
                                if (!toRemove.isEmpty()) {
                                    fakePayments.removeAll(toRemove);
                                    updateData();
                                }
                                // One entry per cycle, oldest first. After a failed resend the
                                // next try waits at least 1 min.
                                if (fakePayments.size() > 0 && System.currentTimeMillis() - lastFakeError > FAKE_SEND_ERROR_TIMEOUT) {
                                    PaymentRequest paymentRequest = fakePayments.get(0);
                                    try {
                                        log.info("Отправляю платеж из очереди: " + paymentRequest);
                                        PaymentResponse doc = client.pcPay(paymentRequest);
                                        log.info("Получен ответ: " + doc);
                                        log.info("Платеж успешно отправлен. Удаляю из очереди: " + doc);
                                        fakePayments.remove(paymentRequest);
                                        updateData();
                                    } catch (Exception ex) {
                                        log.error("Ошибка при получении ответа: ", ex);
                                        lastFakeError = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                        Thread.sleep(50);
                    } catch (IOException ex) {
                        // Waits 3 s before closing the port, so a failing port is retried at most
                        // about every 3.3 s.
                        Thread.sleep(3000);
                        log.error("Ошибка при работе с портом", ex);
                        printer.close();
                        // errCount == 3 is reached only on the fourth consecutive port error, so
                        // the offline status goes out once per streak. The counter stops at 10 and
                        // is reset only by a successful status poll.
                        if (errCount == 3) {
                            log.error("Слишком много ошибок, отсылаю ошибочный статус на cервер");
                            PrinterStatus ps = new PrinterStatus();
                            ps.setOnline(false);
                            notifyPrinterStatus(DeviceClass.FiscalPrinter, ps);
                        }
                        if (errCount < 10) {
                            errCount++;
                        }
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            // Sleeps outside the lock so reportAndWait can take sync between passes.
            ThreadUtil.sleep(300);
        }
        printer.close();
        log.info("Stop thread");
    }

    public void print(final Operation operation) {
        if (operation != null) {
            log.info("Добавлен новый платеж " + operation);
            queue.add(operation);
        }
    }

    public void printGroup(final GroupOperation operation) {
        if (operation != null) {
            log.info("Добавлен новый платеж " + operation);
            queue.add(operation);
        }
    }

    public void print(final MoneyCollection moneyCollection) {
        if (moneyCollection != null) {
            log.info("Добавлена новая инкассация " + moneyCollection);
            queue.add(moneyCollection);
        }
    }

    public void printCustomDocument(final CustomData customData) {
        if (customData != null) {
            log.info("Добавлен новый произвольный документ " + customData);
            queue.add(customData);
        }
    }

    /**
     * Unlike the other enqueue methods, a null request or operation throws here instead of being
     * ignored.
     */
    public void report(final ReportRequest request) {
        if (request == null || request.getKkmOperation() == null) {
            throw new NullPointerException();
        } else {
            log.info("Необходима печать отчета: " + request);
            queue.add(request);
        }
    }

    /**
     * Runs on the caller's thread and takes sync while writing to the port. Only FormReportZMem is served. Each
     * unprinted day report from the server is written raw to the port, the paper is cut, and the
     * report is marked printed. Any null or non-zero answer stops the loop, and reports already
     * handled stay printed and marked.
     */
    public ReportResult reportAndWait(final ReportRequest request) throws Exception {
        log.info("reportAndWait: " + request);
        if (request.getKkmOperation() == KkmOperation.FormReportZMem) {
            try {
                DayReportUnprintedResponse drur = client.getUnprintedDayReports();
                if (drur == null) {
                    return new ReportResult(-100, true, "Ошибка фискального сервера");
                }
                if (drur.getCode() != 0) {
                    log.info(drur.getMessage());
                    return new ReportResult(drur.getCode(), true, "Ошибка фискального сервера");
                } else {
                    log.info(drur.getMessage());
                    log.info("Список отчетов: " + drur.getData());
                    for (Integer num : drur.getData()) {
                        log.info("Получаю отчет по номеру: " + num);
                        DayReportResponse drr = client.getDayReportData(num);
                        if (drr == null) {
                            return new ReportResult(-100, true, "Ошибка фискального сервера");
                        }
                        if (drr.getCode() != 0) {
                            log.info(drur.getMessage());
                            return new ReportResult(drr.getCode(), true, "Ошибка фискального сервера");
                        } else {
                            log.info(drur.getMessage());
                            log.info("Образ отчета: " + drr.getCode() + ", " + drr.getData());
                            byte[] data = Base64.decodeBase64(drr.getData());
                            log.info("Размер отчета в байтах=" + data.length);
                            byte[] pie = new byte[200];
                            int i = 0;
                            synchronized (sync) {
                                // The image goes out in 200-byte pieces with 100 ms between them. A
                                // 450-byte report is sent as 200 + 200, then the 50-byte remainder
                                // below.
                                for (i = 0; i < data.length / 200; i ++) {
                                    log.info("Load pie " + i);
                                    System.arraycopy(data, i * 200, pie, 0, 200);
                                    printer.getPort().write(pie);
                                    Thread.sleep(100);
                                }
                                if (data.length % 200 != 0) {
                                    log.info("Load last pie ");
                                    pie = new byte[data.length % 200];
                                    // After the loop, i equals data.length / 200, so i * 200 is the
                                    // start of the remainder.
                                    System.arraycopy(data, i * 200, pie, 0, pie.length);
                                    printer.getPort().write(pie);
                                    Thread.sleep(100);
                                }
                                log.info("Cut paper");
                                printer.getApi().getEquipmentApi().fullCut();
                            }
                            log.info("Отправляем на сервер успешный статус");
                            Response r = client.setDayReportPrinted(num);
                            log.info("Результат: " + r);
                            if (r == null) {
                                return new ReportResult(-100, true, "Ошибка фискального сервера");
                            }
                            if (r.getCode() != 0) {
                                log.info(r.getMessage());
                                return new ReportResult(r.getCode(), true, "Ошибка фискального сервера");
                            } else {
                                log.info("Sleep 5 seconds");
                                Thread.sleep(5000);
                            }
                        }
                    }
                    return new ReportResult(0, false, "Успех");
                }
            } catch (IOException ex) {
                log.error(ex, ex);
                return new ReportResult(-100, true, "Ошибка при сетевом взаимодействии");
            }
        } else {
            log.info("Поддерживается только операция снятия из памяти");
            return new ReportResult(-100, true, "Для фискального сервера данный вид операции не поддерживается");
        }
    }

    public void report(ReportByDate rbd) {
        log.info("report: " + rbd);
    }

    public ReportResult reportAndWait(final ReportByDate request) throws Exception {
        log.info("reportAndWait: " + request);
        log.info("Для фискального сервера данный вид операции не поддерживается");
        return new ReportResult(-1, true, "Для фискального сервера данный вид операции не поддерживается");
    }

    /**
     * Asks the printer directly rather than returning the cached lastCheck.
     */
    public short getCheckNumber() {
        return printer.nextCheckNumber();
    }

    public PrinterType getPrinterType() {
        return PrinterType.Kkm;
    }

    public void addInfoListener(final PrinterInfoListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void addObserver(final PrinterStatusObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    protected void notifyPrinterStatus(final DeviceClass deviceClass, final PrinterStatus status) {
        for (PrinterStatusObserver observer : observers) {
            observer.update(deviceClass, status);
        }
    }

    private void printObject(final Object obj) throws IOException {
        log.info("Извлекли следующий чек из очереди. Отправили устройству");
        // GroupOperation is tested before Operation so that it reaches printGroup; an object that
        // is both would otherwise print as a single operation.
        if (obj instanceof GroupOperation) {
            GroupOperation op = (GroupOperation) obj;
            RenderData rd = getRenderData(op.getService(), op);
            if (isNeedToSend(op)) {
                Map<String, Object> add = new HashMap<String, Object>();
                add.put("fiscalData", getDocumentFromServer(op));
                rd.setAdditional(add);
            }
            printer.printGroup(op, rd);
        } else if (obj instanceof Operation) {
            Operation op = (Operation) obj;
            RenderData rd = getRenderData(op.getService(), op);
            if (isNeedToSend(op)) {
                Map<String, Object> add = new HashMap<String, Object>();
                add.put("fiscalData", getDocumentFromServer(op));
                rd.setAdditional(add);
            }
            printer.print(op, rd);
        } else if (obj instanceof CustomData) {
            CustomData customData = (CustomData) obj;
            printer.print(customData, getRenderData(customData));
        } else if (obj instanceof MoneyCollection) {
            MoneyCollection mc = (MoneyCollection) obj;
            printer.print(mc, getInkassRenderData(mc));
        } else if (obj instanceof ReportRequest) {
            ReportRequest request = (ReportRequest) obj;
            // A default adapter keeps reportRequest from ever receiving a null listener.
            ReportResultListener rrl = request.getListener() != null ? request.getListener() : new ReportResultAdapter();
            reportRequest(request, rrl);
        } else if (obj instanceof ReportByDate) {
            ReportByDate rbd = (ReportByDate) obj;
            ReportResultListener rrl = rbd.getListener() != null ? rbd.getListener() : new ReportResultAdapter();
            reportRequest(rbd, rrl);
        } else {
            log.error("Неизветный тип объекта для печати");
        }
        log.info("Печать завершена");
    }

    private RenderData getRenderData(final Service service, final Operation operation) {
        RenderData data = new RenderData();
        data.setAdvertisement(getAdvContent(service.getId()));
        try {
            ReferenceManager rm = ReferenceManager.getInstance();
            operation.setBank(rm.getBank());
            operation.setPaymentSystem(rm.getPaymentSystem());
            // Dealer and point are filled only when absent, while bank and payment system are
            // always overwritten.
            if (operation.getDealer() == null) {
                operation.setDealer(rm.getDealer());
            }
            if (operation.getPoint() == null) {
                operation.setPoint(rm.getPoint());
            }
            // A non-empty service render wins over the point's default.
            if (service.getCheckRender() != null && !service.getCheckRender().isEmpty()) {
                data.setRenderName(service.getCheckRender());
            } else if (rm.getPointOptions() != null) {
                data.setRenderName(rm.getPointOptions().getCheckRender());
            }
            if (rm.getPointOptions() != null) {
                data.setUseFiscalDepartments(rm.getPointOptions().isUseFiscalDepartments());
                log.info("Бить комиссию по разным отделам: " + rm.getPointOptions().isUseFiscalDepartments());
            }
        } catch (ReferenceException e) {}
        // Copies print with the device's own class and originals with RemotePrinter. Fiscal mode
        // is always on here, while collections and custom documents use it only for a Kkm.
        if (operation.isCopy()) {
            data.setDeviceClass(deviceType.getDeviceClass());
        } else {
            data.setDeviceClass(DeviceClass.RemotePrinter);
        }
        data.setDeviceType(deviceType);
        data.setFiscalMode(true);
        return data;
    }

    private String getAdvContent(final int idService) {
        CheckAdv adv = AdvExtractor.extractCheckAdv(idService);
        log.info("Извлечено рекламное сообщение: " + adv);
        return adv == null ? null : adv.getContent();
    }

    private RenderData getInkassRenderData(final MoneyCollection mc) {
        RenderData data = new RenderData();
        try {
            ReferenceManager rm = ReferenceManager.getInstance();
            mc.setBank(rm.getBank());
            mc.setPaymentSystem(rm.getPaymentSystem());
            mc.setDealer(rm.getDealer());
            mc.setPoint(rm.getPoint());
            data.setRenderName(rm.getPointOptions().getInkassRender());
        } catch (ReferenceException e) {}
        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);
        data.setFiscalMode(printer instanceof Kkm);
        return data;
    }

    private void reportRequest(final ReportRequest request, final ReportResultListener rrl) {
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

    private RenderData getRenderData(final CustomData customData) {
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
        } catch (ReferenceException e) {}
        data.setDeviceClass(deviceType.getDeviceClass());
        data.setDeviceType(deviceType);
        data.setFiscalMode(printer instanceof Kkm);
        return data;
    }

    private void reportRequest(final ReportByDate rbd, final ReportResultListener rrl) {
        if (printer instanceof Kkm) {
            try {
                Kkm kkm = (Kkm) printer;
                rrl.onResult(kkm.formReportDateRange(rbd.getBegin(), rbd.getEnd(), !rbd.isDetailed(), null));
            } catch (IOException ex) {
                rrl.onFailure(ex);
            }
        } else {
            rrl.onUnsupport();
        }
    }

    private void getServerStatus() {
        if (client == null) {
            return;
        }
        // Asks the server when no status is known or the last one is older than 10 min, but not
        // more than once per 2 min. The 5 tries run back to back. If all fail, srvStatus keeps its
        // old value and the next round waits 2 min.
        if ((srvStatus == null || (System.currentTimeMillis() - lastServerStatus) > 10 * 60 * 1000) && System.currentTimeMillis() - lastServerRequest > 2 * 60 * 1000) {
            for (int i = 0; i < 5; i++) {
                log.info("Запрашиваем статус фискального сервера");
                try {
                    Response devicesAvailable = client.devicesAvailable();
                    srvStatus = devicesAvailable.getCode();
                    log.info("Статус сервера: " + srvStatus);
                    lastServerRequest = lastServerStatus = System.currentTimeMillis();
                    return;
                } catch (Exception ex) {
                    log.error("Ошибка при обмене", ex);
                }
            }
            lastServerRequest = System.currentTimeMillis();
        }
    }

    private boolean isServerOk() {
        if (client == null) {
            return false;
        }
        // A status never received counts as OK. Code 0 counts only while it is under 11 min old,
        // which is one minute past the 10-min refresh.
        return srvStatus == null || (srvStatus.shortValue() == 0 && System.currentTimeMillis() - lastServerStatus < 11 * 60 * 1000);
    }

    private FiscalData getDocumentFromServer(final Operation operation) {
        log.info("Отправляю операцию на фискальный сервер: " + operation);
        PaymentRequest pr = null;
        // Without cashless, the sums are income, out, income minus out minus change, and change.
        // Income 100, out 90 and change 5 give 100, 90, 5, 5. With cashless, cash is sent twice
        // and the last two sums are 0.
        if (operation.getSumResult().getCashLess() == null || operation.getSumResult().getCashLess().isEmpty()) {
            pr = new PaymentRequest(operation.getCheckNumber(), operation.getService().getId(), operation.getService().getName(),
                   operation.getService().getProperties().get("fserver.g2.group.service"), operation.getForm().get("id1"),
                   operation.getSumResult().getIncome().getBasicSum(), operation.getSumResult().getOut().getBasicSum(),
                   operation.getSumResult().getIncome().sub(operation.getSumResult().getOut()).sub(operation.getSumResult().getChange()).getBasicSum(), 
                   operation.getSumResult().getChange().getBasicSum(), operation.getDate());
        } else {
            pr = new PaymentRequest(operation.getCheckNumber(), operation.getService().getId(), operation.getService().getName(),
                   operation.getService().getProperties().get("fserver.g2.group.service"), operation.getForm().get("id1"),
                   operation.getSumResult().getCash().getBasicSum(), operation.getSumResult().getCash().getBasicSum(), 0, 0, operation.getDate());
        }
        long start = System.currentTimeMillis();
        PaymentResponse doc = null;
        // Up to ATTEMPS (3) calls, with a 5 s pause after every attempt, including the last one
        // and one that returned a non-zero code. The worst case is about 15 s plus the call times.
        // Only an exception on the final attempt queues the request for resend.
        for (int i = 0; i < ATTEMPS; i++) {
            try {
                doc = client.pcPay(pr);
                log.info("Получен ответ: " + doc);
                if (doc.getCode() == 0) {
                    try {
                        lastFiscalData = doc.getData();
                        updateDocument(doc.getData());
                    } catch (Exception ex) {
                        log.info("Ошибка при конвертации", ex);
                    }
                    return doc.getData();
                }
            } catch (Exception ex) {
                log.error("Ошибка при получении ответа: ", ex);
                if ((i + 1) == ATTEMPS) {
                    notifyEvent("FS: " + operation.getForm().get("id1") + "-> ex:" + ex.getMessage() + ", timeout:" + (System.currentTimeMillis() - start));
                    if (!SystemProp.isFiscalResend()) {
                        log.info("Досылка платежей выключена");
                    } else {
                        fakePayments.add(pr);
                        updateData();
                    }
                }
            }
            ThreadUtil.sleep(ATTEMPS_TIMEOUT);
        }
        // doc is the last response received, which may come from an earlier attempt than the last
        // one.
        if (doc != null) {
            notifyEvent("FS: " + operation.getForm().get("id1") + "-> err:" + doc.getCode());
        }
        FiscalData fake = getFakeDocument();
        updateDocument(fake);
        return fake;
    }

    /**
     * Copies the last known fiscal data with the current date and the document number plus one.
     * The copy becomes lastFiscalData, so consecutive fakes keep counting: from 41 they give 42,
     * then 43.
     */
    private FiscalData getFakeDocument() {
        if (lastFiscalData == null) {
            log.info("Нет данных для генерации документа");
            return null;
        }
        FiscalData doc = new FiscalData(lastFiscalData.getDeviceType(), lastFiscalData.getDeviceFactoryNumber(), lastFiscalData.getDeviceRegNumber(),
                lastFiscalData.getDeviceFsNum(), lastFiscalData.getTaxNum(), lastFiscalData.getSite(), new Date(), lastFiscalData.getDocNum() + 1,
                lastFiscalData.getDocShift(), lastFiscalData.getDocHash(), lastFiscalData.getBarcode(), lastFiscalData.getDocNumFull());
        lastFiscalData = doc;
        log.info("Сгенерирован документ: " + doc);
        return doc;
    }

    private void notifyEvent(final String comment) {
        for (PrinterStatusObserver pso : observers) {
            pso.errorEvent(comment);
        }
    }

    /**
     * The client is created lazily from the worker loop. An IOException leaves client null, so
     * creation is retried every cycle. With no dealer the client is still created and both flags
     * keep their defaults.
     */
    private void updateDealerInfo() {
        if (client == null) {
            try {
                Dealer dealer = ReferenceManager.getInstance().getDealer();
                client = ClientFactory.getFiscalClient(ConnectorType.PRODUCTION, new AuthParamsProducerImpl(), new PaylogicParamsProducerImpl());
                if (dealer != null) {
                    log.info(dealer.getProperties());
                    // Any case of "true" enables this, while block-on-error is matched
                    // case-sensitively.
                    fqueueOnError = "true".equalsIgnoreCase(dealer.getProperties().get("fserver.fqueue-on-error"));
                    String boe = dealer.getProperties().get("fserver.block-on-error");
                    if (boe != null && "false".equals(boe)) {
                        blockOnError = false;
                    }
                    String timeout = dealer.getProperties().get("fserver.timeout");
                    log.info("Timeout: " + timeout);
                    log.info("Block on error: " + blockOnError);
                    log.info("Клиент фискального сервера успешно создан");
                }
            } catch (IOException ex) {
                log.error(ex, ex);
            } catch (ReferenceException e) {}
        }
    }

    /**
     * Overwrites fs.obj with the latest document. Failures are only logged.
     */
    private void updateDocument(final FiscalData doc) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(dataPath + "/fs.obj"));
            oos.writeObject(doc);
        } catch (Exception ex) {
            log.error("Can't write " + doc, ex);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException ex) {}
        }
    }

    private void readDocument() {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(dataPath + "/fs.obj"));
            lastFiscalData = (FiscalData) ois.readObject();
            log.info("Read data: " + lastFiscalData);
        } catch (Exception ex) {
            log.error("Error on read document", ex);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException ex) {}
        }
    }

    /**
     * Any read error, or content that is not a LinkedList, leaves an empty resend queue.
     */
    private void readData() {
        log.info("*************** Начинаю чтение неотправленных платежей ***************");
        ObjectInputStream ois = null;
        if (paymentsFile != null) {
            try {
                ois = new ObjectInputStream(new FileInputStream(paymentsFile));
                Object obj = ois.readObject();
                if (obj instanceof LinkedList) {
                    fakePayments = (LinkedList<PaymentRequest>) obj;
                }
            } catch (Exception ex) {
                log.info(ex.getMessage());
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {}
                }
            }
        }
        if (fakePayments == null) {
            fakePayments = new LinkedList<PaymentRequest>();
        }
        log.info("********************* Закончил чтение *********************");
    }

    /**
     * The whole list is rewritten on every change. A write failure is only logged, and the
     * in-memory list stays as it is.
     */
    private void updateData() {
        if (paymentsFile != null) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(paymentsFile));
                oos.writeObject(fakePayments);
            } catch (Exception ex) {
                log.error(ex, ex);
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Throws until the worker loop has created the client.
     */
    public int getFiscalServerStatus() throws Exception {
        if (client == null) {
            throw new IOException();
        }
        return client.devicesAvailable().getCode();
    }
    
    /**
     * Skips copies, operations with no cash sum, and services marked not fiscal. Everything else
     * goes to the fiscal server.
     */
    private boolean isNeedToSend(Operation op) {
        if (op.isCopy()) {
            log.info("Печать копии чека. Не отправляю на ФС");
            return false;
        }
        if (op.getSumResult().getCash() == null || op.getSumResult().getCash().isEmpty()) {
            log.info("Сумма наличности отсутствует. Не отправляю на ФС.");
            return false;
        }
        if (op.getService() != null && Boolean.TRUE.equals(op.getService().isNotFiscal())) {
            log.info("Отправка на ФС отключена в кабинете. Не отправляю на ФС.");
            return false;
        }
        return true;
    }

    public PrinterStatus getLastStatus() {
        return lastStatus;
    }
}
