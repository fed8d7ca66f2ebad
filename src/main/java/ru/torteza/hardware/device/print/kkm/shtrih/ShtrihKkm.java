/*
 * Drives a fiscal register over a serial port through one Api instance, with ShtrihPrinter
 * wrapping that same Api for plain-text documents, status, feeds and cuts. Reports, table writes
 * and clock setting pass device codes straight from Api calls, and report methods turn them into
 * ReportResult objects. print sends a cash operation as a fiscal check: a header, the sale items,
 * then closing. Documents without cash, copies, cash collections and custom data are printed as
 * plain text instead. open() opens the port and checks the device, init() fills in the model name,
 * and close() releases the port.
 */
package ru.torteza.hardware.device.print.kkm.shtrih;

import java.io.IOException;
import java.util.Date;
import java.util.List;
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
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.Api;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.hardware.proto.shtihm.Result;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.hardware.proto.shtihm.TableData;
import ru.torteza.hardware.proto.shtihm.TableLoader;
import ru.torteza.hardware.proto.shtihm.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * ФР по протоколу Штрих-М. Фискальный чек - через api, нефискальные документы - через
 * ShtrihPrinter на том же api.
 */
public class ShtrihKkm extends BaseKkm {

    /** команда не поддерживается в данной реализации ФР */
    private static final int NOT_SUPPORTED = 0x37;

    protected final Logger log = Logger.getLogger("print");
    /**
     * Single channel to the device; fiscal commands and the printer wrapper share it, so every
     * call goes through one connection.
     */
    protected final Api api;
    private final ShtrihPrinter printer;
    /**
     * May be null, in which case closeReportZToMem never falls back to printing on paper.
     */
    private final KkmControl control;
    private final DeviceInfo deviceInfo;
    /**
     * Supplies the localized change label, used both in logs and as the sale item name.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
    /**
     * Lines fed before each cut; 0 turns off the fiscal feed.
     */
    private final int scroll;

    public ShtrihKkm(SerialPort port, KkmOptions options, KkmControl control) {
        this(DeviceType.ShtrihKkm, port, options, control);
    }

    /**
     * Lets subclasses pass their own DeviceType, which is also the type stored in deviceInfo; the
     * public constructor always passes ShtrihKkm.
     */
    protected ShtrihKkm(DeviceType type, SerialPort port, KkmOptions options, KkmControl control) {
        super(type, port, options);
        api = new Api(port);
        printer = new ShtrihPrinter(api);
        this.control = control;
        deviceInfo = new DeviceInfo(type);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("Shtrih-M");
        // A null options object, a missing value or a value of 0 or less gives 0; for example -2
        // gives 0 and 5 stays 5.
        scroll = options != null && options.getScroll() != null && options.getScroll() > 0 ? options.getScroll() : 0;
    }

    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Снимаю X-отчет");
        return result(api.reportX());
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Снимаю Z-отчет");
        return result(api.reportZ());
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Печатаю Z-отчеты из буфера");
        return result(api.printBufferedReports());
    }

    /**
     * Z-отчет в буфер. Если ФР буфер не поддерживает, отчет печатается на бумаге, когда это
     * разрешает KkmControl.
     */
    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Снимаю Z-отчет в буфер");
        // A nonzero code is treated as an error, as in result().
        int res = api.reportZToBuffer();
        m.addRes(res);
        // Only code 0x37 leads to a paper Z-report, and only if control allows it; any other error
        // is returned unchanged.
        if (res == NOT_SUPPORTED && control != null && control.isPrintZreportWhileBufferIsNotSupported()) {
            log.info("Буфер не поддерживается. Настройка позволяет печатать отчет на бумагу");
            res = api.reportZ();
            m.addRes(res);
        }
        return result(res);
    }

    @Override
    public ReportResult formReportDateRange(Date b, Date e, boolean shortReport, String password) throws IOException {
        // Makes no device call and returns code -1 with the error flag set.
        return new ReportResult(-1, true, "Not supported yet.");
    }

    /**
     * Значения таблиц ФР по умолчанию из файла настроек (TableLoader) записываются в ФР.
     */
    @Override
    public void setDefaultValues() throws IOException {
        List<TableData> tables = TableLoader.getTableData();
        // A null list means the settings could not be read; an empty list simply writes nothing.
        if (tables == null) {
            throw new IOException("Не удалось прочитать файл настроек ФР");
        }
        for (TableData td : tables) {
            log.info("Записываю таблицу: " + td);
            // Each value is narrowed to one byte, so only its low 8 bits are written, e.g. 300
            // becomes 44; the loop goes on even if a write returns an error code.
            m.addRes(api.writeTable(td.getTable(), td.getRow(), td.getField(), new byte[]{(byte) td.getValue()}));
        }
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        // Always answers false, whatever the device clock says.
        return false;
    }

    /**
     * Время, дата и подтверждение даты - по часам компьютера.
     */
    @Override
    public void correctTime() throws IOException, InterruptedException {
        log.info("Устанавливаю время ФР");
        // All three calls use the same Date, so time and date agree even if the clock ticks over
        // between the calls.
        Date now = new Date();
        m.addRes(api.setTime(now));
        m.addRes(api.setDate(now, false));
        m.addRes(api.setDate(now, true));
    }

    /**
     * Фискальный чек - на наличную сумму оригинала; копии и безналичные - текстом.
     */
    @Override
    public void print(Operation operation, RenderData renderData) throws IOException {
        // Boolean.TRUE.equals treats a null flag as fiscal.
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, renderData);
            return;
        }
        long start = System.currentTimeMillis();
        try {
            // Only a positive cash sum on an original starts a fiscal check; copies and cashless
            // operations go to the text branch.
            if (operation.getSumResult().getCash().getBasicSum() > 0 && !operation.isCopy()) {
                // str[0] is printed inside the open check, and any later parts are printed after
                // the cut as separate slips.
                String[] str = RenderManager.renderingOperation(DeviceType.ShtrihKkm, operation, renderData);
                int sumOut = operation.getSumResult().getOut().getBasicSum();
                int sumComm = operation.getSumResult().getCommission().getBasicSum();
                int sumChange = operation.getSumResult().getChange().getBasicSum();
                if (str != null && str.length > 0) {
                    // Splits the text into pieces of up to 40 characters; because dot does not
                    // match newlines, each <br> starts a new piece, e.g. a 90-character line gives
                    // 40, 40 and 10.
                    Matcher mt = Pattern.compile(".{1,40}").matcher(str[0].replace("<br>", "\n"));
                    while (mt.find()) {
                        m.addRes(api.printString(mt.group(0), false));
                    }
                }
                // Starts at 0, so change and closing still run when there is nothing to sell.
                int res = 0;
                if (sumOut + sumComm > 0) {
                    log.info("Продажа: " + (sumOut + sumComm));
                    // Output and commission are sold together as one item under the service print
                    // name, e.g. 10000 + 200 gives 10200.
                    res = api.sale(sumOut + sumComm, 1000, 1, operation.getService().getPrintName());
                    m.addRes(res);
                }
                // Change is sold as its own item only if the previous step succeeded.
                if (res == 0 && sumChange > 0) {
                    log.info(bundle.getString("change") + ": " + sumChange);
                    res = api.sale(sumChange, 1000, 1, bundle.getString("change"));
                    m.addRes(res);
                }
                if (res == 0) {
                    log.info("Закрываю чек");
                    // Closes with the full cash sum; for cash 10500 with output 10000, commission
                    // 200 and change 300, the items add up to 10500.
                    res = api.closeCheck(operation.getSumResult().getCash().getBasicSum());
                    m.addRes(res);
                }
                // Any failed step cancels the check and reports the error, then returns normally,
                // with no cut and no trailing slips.
                if (res != 0) {
                    m.addRes(api.cancelCheck());
                    notifyOperationError(operation, "print", m.get(res));
                    return;
                }
                if (scroll > 0) {
                    api.feedCheck(scroll);
                }
                // The cut comes after the optional feed.
                m.addRes(api.cut(true));
                for (int i = 1; str != null && i < str.length; i++) {
                    printText(str[i]);
                }
            } else {
                log.info("Нет наличности. Печатаю обычный документ");
                // Rendered for the text printer, with every part, the first included, printed as a
                // separate slip.
                String[] str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, renderData);
                for (int i = 0; str != null && i < str.length; i++) {
                    printText(str[i]);
                }
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } finally {
            log.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        // A group is printed exactly like a single operation.
        print(operation, renderData);
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        String[] str = RenderManager.renderingMoneyCollection(DeviceType.ShtrihKkm, moneyCollection, renderData);
        for (int i = 0; str != null && i < str.length; i++) {
            printText(str[i]);
        }
    }

    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {
        String[] str = RenderManager.renderingCustomData(DeviceType.ShtrihKkm, data, renderData);
        if (str == null || str.length == 0) {
            log.error("Нечего печатать");
            return;
        }
        // Only the first rendered part is printed; the rest are ignored.
        printText(str[0]);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        return printer.getStatus();
    }

    @Override
    public short nextCheckNumber() {
        return 0;
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    /**
     * Открывает порт и запрашивает состояние ФР; если он не отвечает, порт закрывается.
     */
    @Override
    public void open() throws IOException {
        api.open();
        try {
            // A status answer that is not OK is only logged and the port stays open; only an
            // IOException closes the port.
            Result<Status> status = api.getShortStatus();
            log.info("Состояние ФР: " + (status.isOk() ? "режим " + status.getData().getMode() : m.get(status)));
        } catch (IOException ex) {
            api.close();
            throw ex;
        }
    }

    @Override
    public void init() throws IOException {
        log.info("Порт: " + api.getPort());
        Result<Info> info = api.getInfo();
        // On failure the model is left unset and the error is only logged.
        if (info.isOk()) {
            deviceInfo.setModel(info.getData().getName());
            log.info("Устройство: " + info.getData().getName());
        } else {
            log.error("Не удалось получить тип устройства: " + m.get(info));
        }
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        // Reflects only the port state, not whether the device responds.
        return api.getPort().isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    /**
     * Null or blank text is skipped; otherwise it is trimmed, fed by scroll and fully cut, so each
     * part comes out as its own slip.
     */
    private void printText(String text) throws IOException {
        if (text != null && !text.trim().isEmpty()) {
            printer.print(text.trim());
            printer.scroll(scroll);
            printer.fullCut();
        }
    }

    /**
     * Any nonzero code sets the error flag, e.g. 0x37 gives code 55 and error true.
     */
    private ReportResult result(int res) {
        m.addRes(res);
        return new ReportResult(res, res != 0, m.get(res));
    }
}
