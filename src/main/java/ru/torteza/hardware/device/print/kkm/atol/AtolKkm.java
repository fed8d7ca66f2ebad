/*
 * Drives an ATOL-protocol cash register over one serial port: AtolApi sends fiscal, report, clock
 * and table commands, while AtolPrinter, built on the same port, prints plain text, scrolls, cuts
 * and reads status. Most device methods follow one order: leave the current mode, select the
 * needed mode, issue the command, and sometimes poll until the device is back in a given mode and
 * submode. An AtolResultException caught at the end supplies the error code, which result wraps
 * into a ReportResult. Z-report and shift closing are handed to Helper, which gets this object so
 * it can pass the Z-report info back through notifyZReportInfo.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.atol.msg.AtolResultException;
import ru.torteza.hardware.device.print.kkm.atol.msg.m;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * ККМ по протоколу АТОЛ. Фискальный чек - через api, нефискальные документы - через
 * AtolPrinter на том же порте. Закрытие смены - Helper.processDayReport.
 */
public class AtolKkm extends BaseKkm {

    /**
     * Both api and printer are built on the same SerialPort given to the constructor; close and
     * isOpen go through api only.
     */
    private final AtolApi api;
    private final AtolPrinter printer;
    private final KkmControl control;
    private final KkmOptions options;
    private final DeviceInfo deviceInfo;
    /**
     * Supplies the printed and logged label for the change line of a fiscal check.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
    private final Logger log = Logger.getLogger("print");
    /**
     * Number of empty lines fed before each cut; 0 when the options, the scroll value or a
     * positive value are missing.
     */
    private final int scroll;

    public AtolKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(DeviceType.AtolKkm, port, options);
        api = new AtolApi(port);
        // The width option is passed on, or null when there are no options.
        printer = new AtolPrinter(port, options == null ? null : options.getWidth());
        this.control = control;
        this.options = options;
        deviceInfo = new DeviceInfo(DeviceType.AtolKkm);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("Atol");
        scroll = options != null && options.getScroll() != null && options.getScroll() > 0 ? options.getScroll() : 0;
    }

    /**
     * Leaves the current mode, selects mode 2, requests the X-report, then polls for mode 2,
     * submode 0; the code of the first failing step becomes the result, and 0 means success.
     */
    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Снимаю X-отчет");
        try {
            m.addResEx(api.exitMode());
            m.addResEx(api.selectMode((byte) 2));
            m.addResEx(api.reportX());
            Helper.waitUntil(api, 2, 0);
            return result(0);
        } catch (AtolResultException ex) {
            return result(ex.getErrorCode());
        }
    }

    /**
     * Delegates to Helper.printReportsToPaper with the model from getModel; it prints stored
     * reports, takes the Z-report and hands the Z-report info to this object only on success.
     */
    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Снимаю Z-отчет");
        try {
            return result(Helper.printReportsToPaper(api, getModel(), this));
        } catch (AtolResultException ex) {
            return result(ex.getErrorCode());
        }
    }

    /**
     * Same order as the X-report but in mode 3 with printReportsFromMemory, waiting for mode 3,
     * submode 0.
     */
    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Печатаю Z-отчеты из памяти");
        try {
            m.addResEx(api.exitMode());
            m.addResEx(api.selectMode((byte) 3));
            m.addResEx(api.printReportsFromMemory());
            Helper.waitUntil(api, 3, 0);
            return result(0);
        } catch (AtolResultException ex) {
            return result(ex.getErrorCode());
        }
    }

    /**
     * No catch is needed here because processDayReport turns device errors into codes itself; it
     * returns -1 when settings forbid paper output on a model without a report buffer, and result
     * marks that as an error too.
     */
    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Закрываю смену");
        return result(Helper.processDayReport(api, control, this));
    }

    /**
     * The detail flag sent to the device is the inverse of shortReport; the password selects the
     * fiscal memory mode, and unlike the other reports no polling follows.
     */
    @Override
    public ReportResult formReportDateRange(Date b, Date e, boolean shortReport, String password) throws IOException {
        log.info("Отчет по датам от " + b + " до " + e + ", краткий=" + shortReport);
        try {
            m.addResEx(api.exitMode());
            m.addResEx(api.selectFiscalMemoryMode(password));
            m.addResEx(api.reportByDates(b, e, !shortReport));
            return result(0);
        } catch (AtolResultException ex) {
            return result(ex.getErrorCode());
        }
    }

    /**
     * Режим выдачи чека записывается в таблицу 2,1,22: по умолчанию обычный (PresenterParams.BASE),
     * presenterMode из настроек, если он задан.
     */
    @Override
    public void setDefaultValues() throws IOException {
        int mode = options != null && options.getPresenterMode() != null ? options.getPresenterMode() : PresenterParams.BASE;
        // With no presenterMode option BASE is passed; in Helper only models 37 and 41 get the
        // table byte changed, with bit 0x20 set unless the mode contains OUT_DIRECTION_INSIDE.
        m.addRes(Helper.setPresenterParams(api, getModel(), mode));
        m.addRes(api.exitMode());
    }

    /**
     * True when the device clock differs from the system clock by more than 180000 ms either way,
     * e.g. 4 minutes ahead or behind; a failed read returns false, so no correction is tried.
     */
    @Override
    public boolean isNeedCorrectTime() throws IOException {
        AtolResult<Date> date = api.getDate();
        if (date.getError() != AtolResult.OK) {
            log.error("Не удалось получить время ККМ: " + m.getMessage(date));
            return false;
        }
        log.info("Время ККМ: " + date.getData());
        return Math.abs(date.getData().getTime() - System.currentTimeMillis()) > 3 * 60 * 1000;
    }

    /**
     * Writes the current system time in mode 4; a failing step is logged and not thrown to the
     * caller.
     */
    @Override
    public void correctTime() throws IOException, InterruptedException {
        log.info("Устанавливаю время ККМ");
        try {
            m.addResEx(api.exitMode());
            m.addResEx(api.selectMode((byte) 4));
            m.addResEx(api.setDateTime(new Date()));
            m.addRes(api.exitMode());
        } catch (AtolResultException ex) {
            log.error("Не удалось установить время: " + ex.getMessage());
        }
    }

    /**
     * Фискальный чек - на наличную сумму оригинала; копии и безналичные - текстом.
     */
    @Override
    public void print(Operation operation, RenderData renderData) throws IOException {
        // Non-fiscal services go to printNotFiscal only when isSupportedNotFiscalMode allows it;
        // otherwise they fall through to the logic below.
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, renderData);
            return;
        }
        long start = System.currentTimeMillis();
        try {
            // A fiscal check is made only for an original operation with a positive cash sum;
            // everything else is rendered for the plain printer type and printed as text.
            if (operation.getSumResult().getCash().getBasicSum() > 0 && !operation.isCopy()) {
                String[] str = RenderManager.renderingOperation(DeviceType.AtolKkm, operation, renderData);
                int sumOut = operation.getSumResult().getOut().getBasicSum();
                int sumComm = operation.getSumResult().getCommission().getBasicSum();
                int sumChange = operation.getSumResult().getChange().getBasicSum();
                log.info("Открываю чек");
                m.addResEx(api.exitMode());
                m.addResEx(api.selectMode((byte) 1));
                // If opening fails, a check that may still be open is cancelled and opening is
                // tried once more; only the second attempt's code goes to addResEx.
                int res = api.openCheck(1);
                if (res != 0) {
                    m.addRes(api.cancelCheck());
                    res = api.openCheck(1);
                }
                m.addResEx(res);
                if (str != null && str.length > 0) {
                    // Only the first rendered page goes inside the check: each <br> becomes a
                    // newline, and since . does not match a newline the text is cut into pieces of
                    // at most 40 characters per line, e.g. 95 characters give 40, 40 and 15, while
                    // empty lines give no piece.
                    Matcher mt = Pattern.compile(".{1,40}").matcher(str[0].replace("<br>", "\n"));
                    while (mt.find()) {
                        m.addRes(api.printText(mt.group(0)));
                    }
                }
                // Payout and commission are registered as one amount, e.g. 500 and 20 give 520.
                if (sumOut + sumComm > 0) {
                    log.info("Регистрация: " + (sumOut + sumComm));
                    m.addResEx(api.registration(sumOut + sumComm, 1000, 1));
                }
                // Change is registered as its own line, right after its label is printed.
                if (sumChange > 0) {
                    log.info(bundle.getString("change") + ": " + sumChange);
                    m.addRes(api.printText(bundle.getString("change")));
                    m.addResEx(api.registration(sumChange, 1000, 1));
                }
                log.info("Закрываю чек");
                // The check is closed with the full cash sum; the empty lines after it feed paper
                // before the cut, and their results are not checked.
                m.addResEx(api.closeCheck(1, operation.getSumResult().getCash().getBasicSum()));
                for (int i = 0; i < scroll; i++) {
                    api.printText("");
                }
                m.addRes(api.cutPaper((byte) 0));
                // Any further rendered pages are printed after the fiscal check as plain
                // documents, each scrolled and cut.
                for (int i = 1; str != null && i < str.length; i++) {
                    printText(str[i]);
                }
            } else {
                log.info("Нет наличности. Печатаю обычный документ");
                String[] str = RenderManager.renderingOperation(DeviceType.AtolPrinter, operation, renderData);
                for (int i = 0; str != null && i < str.length; i++) {
                    printText(str[i]);
                }
            }
        } catch (AtolResultException ex) {
            log.error("Не удалось распечатать чек: " + ex.getMessage());
            notifyOperationError(operation, null, ex.getMessage());
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } finally {
            log.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * A group is printed through the same path as a single operation.
     */
    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        print(operation, renderData);
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        String[] str = RenderManager.renderingMoneyCollection(DeviceType.AtolKkm, moneyCollection, renderData);
        for (int i = 0; str != null && i < str.length; i++) {
            printText(str[i]);
        }
    }

    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {
        // Only the first rendered page is printed; an empty render just logs an error.
        String[] str = RenderManager.renderingCustomData(DeviceType.AtolKkm, data, renderData);
        if (str == null || str.length == 0) {
            log.error("Нечего печатать");
            return;
        }
        printText(str[0]);
    }

    /**
     * Status comes from the plain printer on the shared port, not from api.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        return printer.getStatus();
    }

    /**
     * Returns the device's current check number plus one, e.g. 41 gives 42, or 0 when the query
     * fails or throws; the cast to short turns 32767 into -32768.
     */
    @Override
    public short nextCheckNumber() {
        try {
            AtolResult<Integer> n = api.getCheckNumber();
            return n.getError() == AtolResult.OK ? (short) (n.getData() + 1) : 0;
        } catch (IOException ex) {
            return 0;
        }
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    /**
     * Открывает порт и запрашивает состояние ККМ; если она не отвечает, порт закрывается.
     */
    @Override
    public void open() throws IOException {
        api.open();
        try {
            // Mode and submode are only logged; any state is accepted once the query answers.
            AtolShortState state = api.getShortState();
            log.info("Режим ККМ: " + state.getMode() + "." + state.getSubmode());
        } catch (IOException ex) {
            api.close();
            throw ex;
        }
    }

    @Override
    public void init() throws IOException {
        log.info("Порт: " + api.getPort());
        // On success the model name goes into the DeviceInfo; on failure setModel is skipped and
        // init still returns normally.
        AtolResult<AtolType> type = api.getKkmType();
        if (type.getError() == AtolResult.OK) {
            deviceInfo.setModel(type.getData().getName());
            log.info("Модель ККМ: " + type.getData());
        } else {
            log.error("Не удалось запросить модель ККМ: " + m.getMessage(type));
        }
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        return api.getPort().isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    /**
     * Текст без тэгов, прокрутка и отрезка через AtolPrinter. Пустой документ не печатается.
     */
    private void printText(String text) throws IOException {
        // Whitespace-only text counts as empty; the trimmed text is printed, then the scroll lines
        // are fed and the paper is fully cut.
        if (text != null && !text.trim().isEmpty()) {
            printer.print(text.trim());
            printer.scroll(scroll);
            printer.fullCut();
        }
    }

    /**
     * Falls back to 41 when the type query fails; in Helper, 41 counts as having a report buffer
     * and retracting, and gets its presenter bit changed.
     */
    private int getModel() throws IOException {
        AtolResult<AtolType> type = api.getKkmType();
        return type.getError() == AtolResult.OK ? type.getData().getModel() : 41;
    }

    /**
     * Any nonzero code, including -1, is marked as an error, with the text from m.getMessage for
     * that code.
     */
    private ReportResult result(int res) {
        return new ReportResult(res, res != 0, m.getMessage(res));
    }
}
