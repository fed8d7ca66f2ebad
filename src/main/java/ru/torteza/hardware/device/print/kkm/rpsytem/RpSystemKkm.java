/*
 * Drives a fiscal cash register over a serial port: it turns single operations, group operations,
 * cash collections and custom data into fiscal receipts or non-fiscal slips, and it runs X/Z
 * reports and clock correction. Fiscal commands go through a shared Api instance. Free text,
 * feeding and paper cuts go through an RpSystemPrinter built on that same Api. Each fiscal receipt
 * follows one order: print the rendered header text, call openCheck (which first recovers a
 * closed, stale or unfinished session), add sale lines, then close the check with the cash and
 * cashless amounts.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.ThreadUtil;

public class RpSystemKkm extends BaseKkm {

    /**
     * Fiscal command channel, shared with rpSystemPrinter; isOpen reports on the port it holds.
     */
    protected Api api;
    protected Logger log;
    private ResourceBundle bundle;
    private RpSystemPrinter rpSystemPrinter;
    /**
     * Extra feed lines after printed text; fed on its own only when positive, and otherwise added
     * to the fixed feed of 4 before cuts.
     */
    private int scroll;


    public RpSystemKkm(SerialPort port, KkmOptions options) {
        super(DeviceType.RpSystemKkm, port, options);
        api = new Api(port);
        // The printer wraps the same Api, so text and cut commands share one device connection
        // with the fiscal commands.
        rpSystemPrinter = new RpSystemPrinter(api);
        log = Logger.getLogger("print");
    }

    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Пробую снять X-отчет");
        // Opens the port, runs the report and closes again; any nonzero code is flagged as a
        // failure in the result.
        api.open();
        int resX = api.reportX();
        m.addRes(resX);
        api.close();
        return new ReportResult(resX, resX != 0, m.get(resX));
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Пробую снять Z-отчет");
        api.open();
        int resZ = api.reportZ();
        // After code 0 or 61 a new session is opened at once. Only 0 counts as success in the
        // returned result, so code 61 still reports a failure even though the session is reopened.
        if (resZ == 0 || resZ == 61) {
            log.info("Пробую снова открыть смену");
            api.openSession();
        }
        api.close();
        return new ReportResult(resZ, resZ != 0, m.get(resZ));
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Пробую снять Z-отчет в память");
        // Remembered so that the port is closed at the end only if this method opened it.
        // openCheck reaches this method through closeReportZToMem while a receipt is being built,
        // and the fiscal commands that follow need the port left as it was.
        boolean wasOpen = isOpen();
        api.open();
        // The same table cell is set to 0 for the report and back to 1 afterwards, whether the
        // report succeeded or not, on every path that does not throw.
        api.writeTable(3, 23, 1, 1, 0);

        int resZ = api.reportZ();
        m.addRes(resZ);

        if (resZ == 0 || resZ == 61) {
            log.info("Пробую снова открыть смену");
            int res = api.openSession();
            m.addRes(res);
        }
        api.writeTable(3, 23, 1, 1, 1);
        if (!wasOpen) {
            api.close();
        }
        return new ReportResult(resZ, resZ != 0, m.get(resZ));
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        // Used by openCheck to close an expired session before it retries opening the check.
        return formReportZMem();
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        // Date-range reports always throw, so callers must be ready for IOException here.
        throw new IOException("Not supported yet.");
    }

    @Override
    public void setDefaultValues() throws IOException {
        log.info("Настройки по умолчанию отсутствуют");
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        Date date = new Date();
        log.info("Локальное время: " + date);
        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk()) {
            log.info("Время ккм: " + ls.getData().getDate());
            // Uses the absolute difference, so either clock may be ahead. Example: device at
            // 10:00:00 and local time 10:04:00 give 240000 ms, which is above 180000 ms (3
            // minutes), so correction is needed. A failed status request returns false.
            long sleepTime = Math.abs(ls.getData().getDate().getTime() - date.getTime());
            return sleepTime > 1000 * 60 * 3;
        } else {
            log.error("Ошибка при получении статуса: " + m.get(ls));
        }
        return false;
    }

    @Override
    public void correctTime() throws IOException, InterruptedException {
        log.info("Корректировка времени. Закрываем смену");
        // The session is closed with a Z report between the same table writes as in
        // formReportZMem, then the method waits one second before sending the time commands.
        api.writeTable(3, 23, 1, 1, 0);
        api.reportZ();
        api.writeTable(3, 23, 1, 1, 1);
        ThreadUtil.sleep(1000);

        // One Date instance feeds the time, date and commit calls, so all three describe the same
        // moment.
        Date date = new Date();
        log.info("Устанавливаю время: " + api.seTime(date));
        log.info("Устанавливаю дату: " + api.setDate(date));
        log.info("Подтверждаю дату: " + api.dateCommit(date));
    }

    @Override
    public void print(Operation operation, RenderData renderData) throws IOException {
        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }
        // In non-fiscal mode, services marked non-fiscal skip every fiscal branch below.
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, renderData);
            return;
        }
        log.info("Печатаю чек продажи");
        final SumResult sr = operation.getSumResult();
        // stringCount starts at 5 and grows by operationCount (2) for each sale line added;
        // whatever value it holds at a print call is what rpSystemPrinter receives.
        int stringCount = 5;
        int operationCount = 2;
        try {
            // Cash above zero, not a copy and no cashless part gives a full fiscal receipt. Cash
            // above zero with a cashless part gives a fiscal receipt for the cash alone plus an
            // extra slip. Anything else (no cash, or a copy) prints only a non-fiscal slip. For
            // example, cash 100 with cashless 20 takes the second branch.
            if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && sr.getCashLess().isEmpty()) {
                // Header text is the first rendered string, printed before the check is opened so
                // it appears above the fiscal part.
                String[] str = RenderManager.renderingOperation(DeviceType.RpSystemKkm, operation, renderData);
                rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "", stringCount);
                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    rpSystemPrinter.scroll(scroll);
                }
                log.info("Печатаем фискальный чек");
                openCheck(operation);

                // With fiscal departments, the service amount and the commission become separate
                // sale lines. Otherwise they are summed into one line: out 100 and commission 5
                // give a single sale of 105 under the service's print name.
                if (renderData.isUseFiscalDepartments()) {
                    if (operation.getSumResult().getOut().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
                        int res = api.addOperation(Const.OPERATION_SALE, operation.getService().getPrintName(), operation.getSumResult().getOut().getBasicSum(), 1000);
                        stringCount += operationCount;
                        m.addRes(res);
                    }

                    if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: " + operation.getSumResult().getCommission().getBasicSum());
                        int res = api.addOperation(Const.OPERATION_SALE, bundle.getString("comission"), operation.getSumResult().getCommission().getBasicSum(), 1000);
                        stringCount += operationCount;
                        m.addRes(res);
                    }
                } else {
                    if (operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
                        int res = api.addOperation(Const.OPERATION_SALE, operation.getService().getPrintName(), operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000);
                        stringCount += operationCount;
                        m.addRes(res);
                    }
                }


                // A positive change amount is sold as its own line in both department modes.
                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю продажу карты сдачи: " + operation.getSumResult().getChange().getBasicSum());
                    int res = api.addOperation(Const.OPERATION_SALE, bundle.getString("change"), operation.getSumResult().getChange().getBasicSum(), 1000);
                    stringCount += operationCount;
                    m.addRes(res);
                }

                log.info("Закрываю чек");
                // Cash and cashless amounts are passed separately when closing.
                int res = api.closeCheck(sr.getCash().getBasicSum(), sr.getCashLess().getBasicSum());
                m.addRes(res);
                log.info("Процедура печати завершена");
            } else if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && !sr.getCashLess().isEmpty()) {
                // Rendered with the ShtrihPrinter layout: str[0] is printed before the check, and
                // str[1], when not blank, is printed as a separate slip after the fiscal check.
                String[] str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, renderData);
                rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "");
                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    rpSystemPrinter.scroll(scroll);
                }
                log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
                openCheck(operation);
                log.info("Добавляю продажу товара: " + sr.getCash());
                int res = api.addOperation(Const.OPERATION_SALE, operation.getService().getPrintName(), sr.getCash().getBasicSum(), 1000);
                m.addRes(res);
                log.info("Закрываю чек");
                // Only cash is paid in this branch, so the sale line equals the cash sum and
                // cashless is sent as 0.
                res = api.closeCheck(sr.getCash().getBasicSum(), 0);
                m.addRes(res);
                log.info("Процедура печати завершена");
                if (str != null && str.length > 1 && !str[1].trim().isEmpty()) {
                    // Waits 3 seconds after the fiscal check, then prints the extra slip, feeds 4
                    // plus scroll lines and makes a partial cut.
                    ThreadUtil.sleep(3000);
                    log.info("Печатаю второй чек: " + str[1].trim());
                    rpSystemPrinter.print(str[1].trim());
                    rpSystemPrinter.scroll(4 + scroll);
                    rpSystemPrinter.partialCut();
                }
            } else {
                log.info("Печатаем нефискальный чек");
                // A copy or a cash-less operation gets only a slip: printed text, a feed of 4 plus
                // scroll lines, a one-second pause, then a partial cut.
                String[] str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, renderData);
                log.info("Посылаю на печать");
                rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "", stringCount);
                log.info("Прокручиваю строк: " + (4 + scroll));
                rpSystemPrinter.scroll(4 + scroll);
                ThreadUtil.sleep(1000);
                log.info("Отрезаю");
                rpSystemPrinter.partialCut();
                log.info("Печать завершена");
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
            notifyOperationError(operation, null, ex.getMessage());
        }
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }
        // Unlike print(Operation), this method opens the port itself, and the finally block closes
        // it on every exit, including a rethrown IOException.
        api.open();

        log.info("Печатаю чек продажи");
        final SumResult sr = operation.getSumResult();
        int stringCount = 5;
        int operationCount = 2;
        try {
            // Only a positive cash sum is tested here; copies and cashless parts do not change the
            // path.
            if (sr.getCash().getBasicSum() > 0) {
                String[] str = RenderManager.renderingGroupOperation(DeviceType.RpSystemKkm, operation, renderData);
                // The group header is printed with a line count of 0.
                rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "", 0);
                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    rpSystemPrinter.scroll(scroll);
                }
                openCheck(operation);

                if (operation.getChildOperations() != null && operation.getChildOperations().size() > 0) {
                    log.info("Печатаю табличную часть документа");
                    // Each child operation becomes one sale line with its own print name and
                    // outcome sum; a null or empty list adds no lines.
                    for (ChildOperation co : operation.getChildOperations()) {
                        log.info("Обрабатываю подуслугу: " + co);
                        int res = api.addOperation(Const.OPERATION_SALE, co.getService().getPrintName(), co.getSumOutcome().getBasicSum(), 1000);
                        m.addRes(res);
                        stringCount += operationCount;
                    }
                }

                if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                    log.info("Добавляю продажу комисии: " + operation.getSumResult().getCommission().getBasicSum());
                    int res = api.addOperation(Const.OPERATION_SALE, bundle.getString("comission"), operation.getSumResult().getCommission().getBasicSum(), 1000);
                    m.addRes(res);
                    stringCount += operationCount;
                }

                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю продажу карты сдачи: " + operation.getSumResult().getChange().getBasicSum());
                    int res = api.addOperation(Const.OPERATION_SALE, bundle.getString("change"), operation.getSumResult().getChange().getBasicSum(), 1000);
                    m.addRes(res);
                    stringCount += operationCount;
                }

                log.info("Закрываю чек");
                int res = api.closeCheck(sr.getCash().getBasicSum(), sr.getCashLess().getBasicSum());
                m.addRes(res);
                // Pauses half a second after closing the check, before the finally block closes
                // the port.
                ThreadUtil.sleep(500);
                log.info("Процедура печати завершена");
            } else {
                // Without cash, the group is rendered through the single-operation renderer and
                // printed as a non-fiscal slip, then fed and partially cut.
                String[] str = RenderManager.renderingOperation(DeviceType.RpSystemKkm, operation, renderData);
                rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "", stringCount);
                rpSystemPrinter.scroll(4 + scroll);
                ThreadUtil.sleep(1000);
                rpSystemPrinter.partialCut();
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
            notifyOperationError(operation, null, ex.getMessage());
        } finally {
            api.close();
        }
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        RenderFactory.createMoneyCollectionRender(DeviceType.RpSystemKkm, renderData.getRenderName());
        // Each rendered string is a separate slip. Blank strings are skipped but still count
        // toward the pauses, so the 3-second wait comes before every slip after the first: three
        // strings give two waits.
        String[] res = RenderManager.renderingMoneyCollection(DeviceType.ShtrihPrinter, moneyCollection, renderData);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    rpSystemPrinter.print(str);
                    rpSystemPrinter.scroll(4 + scroll);
                    ThreadUtil.sleep(1000);
                    rpSystemPrinter.partialCut();
                }
            }
        }
    }


    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {
        // Only the first rendered string is printed. This path ends with a full cut rather than
        // the partial cut used for receipts.
        String[] res = RenderManager.renderingCustomData(DeviceType.ShtrihPrinter, customData, renderData);
        if (res != null && res.length > 0) {
            rpSystemPrinter.print(res[0]);
            rpSystemPrinter.scroll(4 + scroll);
            rpSystemPrinter.fullCut();
        } else {
            log.error("Нечего печатать");
        }
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        return rpSystemPrinter.getStatus();
    }

    @Override
    public short nextCheckNumber() {
        try {
            // Reads operation register 0x10 and converts its data from offset 0 to a short; any
            // IOException yields 0.
            R operationRegistry = api.getOperationRegistry(0x10);
            return (short) BU.csle(operationRegistry.getData(), 0);
        } catch (IOException ex) {
            return 0;
        }
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    @Override
    public void init() throws IOException {
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        // Reports the port state directly, without sending anything to the device.
        return api.getPort().isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        DeviceInfo deviceInfo = new DeviceInfo(DeviceType.RpSystemKkm);
        // Stays "n/a" if the status request throws; otherwise it becomes the version and build
        // joined by a dot.
        String firmware = "n/a";
        try {
            Result<LongStatus> res = api.getLongStatus();
            firmware = res.getData().getSoftwareVersionFr() + "." + res.getData().getSoftwareBuildFr();
        } catch (IOException e) {
        }
        deviceInfo.setFirmware(firmware);
        return deviceInfo;
    }

    /**
     * Opens a check with argument 0. For three known failure codes it removes the cause and calls
     * itself again: a closed session is opened (or, when opening returns 0x3c, first closed to
     * memory), a session reported as too old is closed to memory, and an unfinished check is
     * cancelled. Any recovery step that fails throws IOException carrying its code. Other codes go
     * to notifyError without throwing, so the caller continues adding lines.
     */
    private void openCheck(Operation operation) throws IOException, Exception {
        log.info("Пробую открыть чек");
        int res = api.openCheck(0);
        m.addRes(res);
        if (res != 0) {
            switch (res) {
                case Result.SESSION_CLOSED:
                    log.error("Смена не открыта, пробую открыть смену");
                    int res2 = api.openSession();
                    m.addRes(res2);
                    if (res2 == 0) {
                        log.info("Открытие смены прошло успешно, пробую открыть чек");
                        openCheck(operation);
                    } else if (res2 == 0x3c) {
                        log.info("Смена превысила 24 часа");
                        res2 = closeReportZToMem().getResult();
                        m.addRes(res2);
                        if (res2 == 0) {
                            log.info("Смена успешно закрыта в память.");
                            openCheck(operation);
                        } else {
                            throw new IOException("Невозможно закрыть смену, код ошибки: " + res2);
                        }
                    } else {
                        throw new IOException("Невозможно открыть смену, код ошибки: " + res2);
                    }

                    break;
                case Result.FN_SESSION_TOO_OLD:
                    log.info("Смена превысила 24 часа");
                    res2 = closeReportZToMem().getResult();
                    m.addRes(res2);
                    if (res2 == 0) {
                        log.info("Смена успешно закрыта в память.");
                        openCheck(operation);
                    } else {
                        throw new IOException("Невозможно закрыть смену, код ошибки: " + res2);
                    }
                    break;
                case Result.CHECK_OPENED://Найден незакрытый чек
                    log.error("Найден незакрытй чек. Аннулирую.");
                    res2 = api.cancelCheck();
                    m.addRes(res2);
                    if (res2 == 0) {
                        log.info("Незаконченный чек аннулирован");
                        openCheck(operation);
                    } else {
                        throw new IOException("Невозможно открыть смену, код ошибки: " + res2);
                    }
                    break;
                default:
                    notifyError(operation, "openCheck", res);
                    break;
            }
        }
    }

    /**
     * Builds the message for notifyOperationError from m.get(result). For code 0x73 it also
     * appends the short-status state and FN flags from a long status request; if that request
     * fails, the failure is logged and nothing is appended.
     */
    private void notifyError(Operation op, String procedure, int result) throws IOException {
        String add = "";
        if (result == 0x73) {
            Result<LongStatus> yr = api.getLongStatus();
            if (yr.isOk()) {
                add = "[FrSTate=" + yr.getData().getShortStatus().getState() + " FnFlags=" + yr.getData().getShortStatus().getFnFlags() + "]";
            } else {
                log.error("Ошибка при запросе статуса: " + yr.getData());
            }
        }
        notifyOperationError(op, procedure, m.get(result) + add);
    }
}
