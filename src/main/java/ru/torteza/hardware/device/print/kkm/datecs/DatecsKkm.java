/*
 * Drives a fiscal cash register over a serial port through DatecsApi: sale receipts are printed as
 * fiscal documents, and money-collection reports as non-fiscal text documents. Each print first
 * reads the device status and ends any document left open. It then sends its commands one by one,
 * and addRes logs the status bits of every reply. A reply with the general-error bit makes
 * notifyError tell all listeners and throw, which skips the remaining steps of that receipt.
 * Rendered text is cut into chunks of at most 36 characters before it is sent, and status polling
 * maps reply flags onto a PrinterStatus.
 */
package ru.torteza.hardware.device.print.kkm.datecs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.kkm.KkmListener;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.ThreadUtil;

public class DatecsKkm implements Kkm {

    /**
     * Pause in milliseconds after each sale and payment command of a receipt; fiscal text lines,
     * opening and closing get no pause.
     */
    private final int commandTimeout = 200;

    private SerialPort port;

    private DatecsApi api;

    /**
     * Listeners told of each failure; being a HashSet, adding the same listener twice has no
     * effect.
     */
    private Set<KkmListener> listeners;

    private Logger log;

    /**
     * Used only by nextCheckNumber.
     */
    private Random random;

    /**
     * Supplies the printed names for the change-card and commission sale lines.
     */
    private ResourceBundle bundle;

    private DeviceInfo info;

    private KkmOptions options;

    /**
     * A null port is refused at once, while options are stored unchecked, null included; the port
     * name is copied into the DeviceInfo here.
     */
    public DatecsKkm(SerialPort port, KkmOptions options) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.options = options;
        api = new DatecsApi(port);
        listeners = new HashSet<KkmListener>();
        random = new Random();
        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        info = new DeviceInfo(DeviceType.DatecsKkm);
        info.setVendor("Datex");
        info.setPort(port.getName());
        log = Logger.getLogger("print");
        // Turning off additivity on the shared named "print" logger stops its messages from
        // reaching parent appenders, for every user of that logger and not just this instance.
        log.setAdditivity(false);
    }

    @Override
    public ReportResult formReportX() throws IOException {
        return new ReportResult(-1, true, "Not ready");
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        return new ReportResult(-1, true, "Not ready");
    }

    @Override public  ReportResult formReportZMem() throws IOException {
        return new ReportResult(-1, true, "Not ready");
    }

    @Override public ReportResult closeReportZToMem() throws IOException {
        return new ReportResult(0, true, null);
    }

    @Override public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        return new ReportResult(0, true, null);
    }
    @Override
    public void addKkmListener(KkmListener kkmListener) {
        if (kkmListener != null) {
            listeners.add(kkmListener);
        }
    }

    /**
     * Prints one sale receipt: open a fiscal document, register up to three sale lines (service,
     * change card, commission), print the rendered text, register cash and cashless payments, then
     * close. Each line or payment is sent only when its SumResult amount is non-empty. An
     * IOException goes to listeners with a null procedure and is rethrown; any other exception,
     * including the one notifyError throws, is logged and swallowed, so the caller only ever sees
     * I/O failures.
     */
    @Override
    public void print(Operation operation, RenderData renderData) throws IOException {
        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }
        // Ends any document left open, so openCheck starts with no document open.
        validateDocState();
        log.info("Печатаю чек продажи");
        SumResult sr = operation.getSumResult();
        try {
            // Returns once the document is open; any error other than the clock one throws through
            // notifyError.
            openCheck(operation);
            DatecsResult res;
            if (!sr.getOut().isEmpty()) {
                log.info("Добавляю продажу товара");
                res = api.registerSale(operation.getService().getPrintName(), null, 'А',
                        sr.getOut().getBasicSum(), 1000);
                 // Logs the status bits before the error check, so the log shows the cause even
                 // when notifyError then throws.
                 addRes(res);
                if (res.isGeneralError()) {
                    notifyError(operation, "addOperation[service]", res);
                }
                ThreadUtil.sleep(commandTimeout);
            }
            if (!sr.getChange().isEmpty()) {
                log.info("Добавляю продажу карты сдачи");
                res = api.registerSale(bundle.getString("change"), null, 'А',
                        sr.getChange().getBasicSum(), 1000);
                 addRes(res);
                if (res.isGeneralError()) {
                    notifyError(operation, "addOperation[cbc]", res);
                }
                ThreadUtil.sleep(commandTimeout);
            }
            if (!sr.getCommission().isEmpty()) {
                log.info("Добавляем продажу комиссии");
                res = api.registerSale(bundle.getString("comission"), null, 'А',
                        sr.getCommission().getBasicSum(), 1000);
                 addRes(res);
                if (res.isGeneralError()){
                    notifyError(operation, "addOperationp[comm]", res);
                }
                ThreadUtil.sleep(commandTimeout);
            }
            // Only the first rendered part is printed on the receipt.
            String[] rendered = RenderManager.renderingOperation(DeviceType.DatecsKkm, operation, renderData);
            // The markers become line breaks so that the pattern below, whose dot does not match a
            // newline, splits each line on its own.
            String text = rendered[0].replaceAll("<br>","\n");
            // Each match is up to 36 characters of one line: a 50-character line is sent as 36 and
            // 14 characters, and an empty line yields no match and is not sent. Failed text lines
            // are only logged and never stop the receipt.
            Pattern pattern = Pattern.compile(".{1,36}");
            Matcher m= pattern.matcher(text);
            while(m.find()){
                String prn = m.group(0);
                log.info("Результат печати строки: "+ (!api.addFiscalText(prn).isGeneralError()));
            }
            if (!sr.getCash().isEmpty()) {
                log.info("Добавляю наличные средства");
                // Cash is registered with PaidMode.CASH and cashless below with PaidMode.CHEQUES,
                // both with empty strings for the two text fields.
                res = api.addCash("", "", PaidMode.CASH, sr.getCash().getBasicSum());
                 addRes(res);
                if (res.isGeneralError()) {
                    notifyError(operation, "addCash[cash]", res);
                }
                ThreadUtil.sleep(commandTimeout);
            }
            if (!sr.getCashLess().isEmpty()) {
                log.info("Добавляю безналичные средства");
                res = api.addCash("", "", PaidMode.CHEQUES, sr.getCashLess().getBasicSum());
                addRes(res);
                if (res.isGeneralError()) {
                    notifyError(operation, "addCash[cashless]", res);
                }
                ThreadUtil.sleep(commandTimeout);
            }
            // Reached only if no sale or payment command reported a general error, because each
            // such error has already thrown out of the try block.
            res = api.closeDocument();
             addRes(res);
            if (res.isGeneralError()) {
                notifyError(operation, "closeDocument", res);
            }
            log.info("Процедура печати завершна");
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            // Listeners get no procedure name here, since the failing step is not known.
            for (KkmListener listener : listeners) {
                listener.onError(operation, null, ex.getMessage());
            }
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        }
    }

    /**
     * Prints a money-collection report as non-fiscal text documents, one per non-blank rendered
     * part. A 3-second pause comes before every part after the first, blank parts included. A part
     * whose openText reply has the general-error bit is skipped and logged together with all
     * parts, and the loop goes on. A null or empty rendering prints nothing, and listeners are
     * never told of errors here.
     */
    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        validateDocState();
        DatecsResult result;
        String[] parts = RenderManager.renderingMoneyCollection(DeviceType.DatecsKkm, moneyCollection, renderData);
        if (parts != null && parts.length > 0) {
            log.info("Всего чеков " + parts.length);
            for (int i = 0; i < parts.length; i++) {
                if (i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String part = parts[i];
                if (part != null && !part.trim().isEmpty()) {
                    part = part.replaceAll("<br>", "\n");
                    result = api.openText();
                    if (!result.isGeneralError()) {
                        // Same 36-character chunking as the sale receipt, sent with printText
                        // instead of fiscal text.
                        Pattern pattern = Pattern.compile(".{1,36}");
                        Matcher m= pattern.matcher(part);
                        while(m.find()){
                            String prn = m.group(0);
                            log.info("Результат печати строки: " + (!api.printText(prn).isGeneralError()));
                        }
                        log.info("Закрываю текстовый документ, результат="+api.closeText());
                        // The cut decision reads the SW1 bit from the openText reply, not from
                        // closeText; an explicit cut is sent only when that bit is clear.
                        if (!result.isPermitsAutomaticPaperCut()) {
                            log.info("Отрезаю чек, результат="+api.cut());
                        }
                    } else {
                        log.error("Ошибка при открытии текстового документа "+ Arrays.toString(parts));
                    }
                }
            }
        }
    }

    /**
     * Maps one status query onto PrinterStatus: the paper flags are copied. Error is set when any
     * of these holds: the journal is full, the print mechanism failed, the fiscal summary bit is
     * set, the cover is open, RAM failed, or tax rates have never been entered.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        DatecsResult result = api.getStatus();
        PrinterStatus ps = new PrinterStatus();
        ps.setPaperEnd(result.isPaperEnd());
        ps.setPaperNearEnd(result.isPaperNearEnd());
        ps.setError(result.isElectronicJournalEnd()
                || result.isFailurePrinter()
                || result.isFiscalError()
                || result.isPrinterCoverOpen()
                || result.isRamFailure()
                || !result.isTaxEnter());
        return ps;
    }

    @Override
    public short nextCheckNumber() {
        // Not read from the device: a random value from 0 to 15999, which fits a short without
        // wrapping; repeated calls can return the same number.
        return (short) random.nextInt(16000);
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void init() throws IOException {
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        // Asks the serial port itself rather than the API.
        return port.isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * Reads status once and uses that single reply for both checks: an open fiscal receipt is
     * cancelled and an open non-fiscal document is closed. Results are only logged, and a failed
     * cancel or close does not stop the print that follows.
     */
    private void validateDocState() throws IOException {
        DatecsResult res = api.getStatus();
        if (res.isFiscalReceiptOpened()) {
            log.error("Открыт фискальный документ, закрываю. Результат: " + !api.cancelDocument().isGeneralError());
        }
        if (res.isNonFiscalReceiptOpened()) {
            log.error("Открыт не фискальный документ, закрываю. Результат: " + !api.closeText().isGeneralError());
        }
    }

    /**
     * Tries up to three times to open a fiscal document. Success returns at once, and a reply
     * asking for clock setting sets the device clock to this machine's current time before
     * retrying. Any other error goes to notifyError, which throws, so only the clock case loops.
     * Example: a clock reply followed by success gives two openDocument calls and one setTime.
     */
    private void openCheck(Operation operation) throws IOException, Exception {
        log.info("Пробую открыть чек");
        DatecsResult res;
        for (int i = 0; i < 3; i++) {
            res = api.openDocument(1, null, 1);
             addRes(res);
            if (!res.isGeneralError()) {
                return;
            } else if(res.isClockNeedSetting()){
                log.info("Устанавливаю время ккм, результат="+!api.setTime(new Date()).isGeneralError());
            } else {
                notifyError(operation, "openCheck", res);
            }
        }
    }

    /**
     * Tells every listener, then always throws, so callers never continue past it; the message
     * carries the procedure name and the reply's toString.
     */
    private void notifyError(Operation op, String procedure, DatecsResult result) throws Exception {
        for (KkmListener listener : listeners) {
            listener.onError(op, procedure, getMessage(result));
        }
        throw new Exception("Не могу распечатать документ,proc=" + procedure + ",res=" + result);
    }

    // Logs every status flag set in the command result
    private void addRes(DatecsResult result){
        // Requires at least six status bytes. Bit 7 is never tested, and masks up to bit 6 keep
        // the sign-extended int non-negative, so "> 0" detects a set bit; for example status[0] =
        // 0x24 logs the general-error and clock lines.
        log.info("*********  Результат выполнения команды:  *********");
        byte[] status = result.getStatus();
        if ((status[0] & 1 << 5) > 0){
            log.info("    General error - OR of all errors marked with");
        }
        if ((status[0] & 1 << 4) > 0){
            log.info("    Failure in printing mechanism");
        }
        if ((status[0] & 1 << 3) > 0 ){
            log.info("    Display is disconnected");
        }
        if ((status[0] & 1 << 2) > 0 ){
            log.info("    The clock needs setting");
        }
        if ((status[0] & 1 << 1) > 0 ){
            log.info("    Code of incoming command is invalid");
        }
        if ((status[0] & 1) > 0 ){
            log.info("    Incoming data has syntax error");
        }

        if ((status[1] & 1 << 6) > 0){
            log.info("    Electronic journal printed");
        }
        if ((status[1] & 1 << 5) > 0){
            log.info("    Printer cover is open");
        }
        if ((status[1] & 1 << 4) > 0){
            log.info("    RAM failure after switch ON");
        }
        if ((status[1] & 1 << 3) > 0 ){
            log.info("    Battery is low (Real time clock in RESET state)");
        }
        if ((status[1] & 1 << 2) > 0 ){
            log.info("    Operational memory was cleared");
        }
        if ((status[1] & 1 << 1) > 0 ){
            log.info("    Command cannot be performed in the current fiscal mode");
        }
        if ((status[1] & 1) > 0 ){
            log.info("    During command some of the fields for sums overflow");
        }

        if ((status[2] & 1 << 6) > 0){
            log.info("    Electronic journal is not empty");
        }
        if ((status[2] & 1 << 5) > 0){
            log.info("    A non-fiscal receipt has been opened");
        }
        if ((status[2] & 1 << 4) > 0){
            log.info("    Electronic journal near end (90% full)");
        }
        if ((status[2] & 1 << 3) > 0 ){
            log.info("    A fiscal receipt has been opened");
        }
        if ((status[2] & 1 << 2) > 0 ){
            log.info("    Electronic journal end (95% full)");
        }
        if ((status[2] & 1 << 1) > 0 ){
            log.info("    Paper near end");
        }
        if ((status[2] & 1) > 0 ){
            log.info("    No paper. ");
        }

        if ((status[3] & 1 << 6) > 0){
            log.info("    SW7 state. Serial port speed");
        }
        if ((status[3] & 1 << 5) > 0){
            log.info("    SW6 state. Serial port speed");
        }
        if ((status[3] & 1 << 3) > 0){
            log.info("    SW4 state. 1251 (cyrillic) code table display used");
        }
        if ((status[3] & 1 << 2) > 0 ){
            log.info("    SW3 state. Enables the 'transparent display' mode");
        }
        if ((status[3] & 1 << 1) > 0 ){
            log.info("    SW2 state. Invoice information formating command (57) not required");
        }
        if ((status[3] & 1) > 0 ){
            log.info("    SW1 state. Permits the automatic paper cutting function");
        }

        if ((status[4] & 1 << 5) > 0){
            log.info("    OR of all mistakes marked by '*' from bytes 4 and 5.");
        }
        if ((status[4] & 1 << 4) > 0){
            // Logged at debug level, unlike every other flag here, so it is hidden when the logger
            // is set to info.
            log.debug("    Fiscal memory is fully engaged.");
        }
        if ((status[4] & 1 << 3) > 0){
            log.info("    If there is space for not more than 50 entries in the FM.");
        }
        if ((status[4] & 1 << 2) > 0){
            log.info("    Serial and FM number set");
        }
        if ((status[4] & 1 << 1) > 0){
            log.info("    VAT registration number set");
        }
        if ((status[4] & 1) > 0){
            log.info("    When there is an error during entry in the fiscal memory");
        }

        if ((status[5] & 1 << 4) > 0){
            log.info("    If tax rates have been entered at least once");
        }
        if ((status[5] & 1 << 3) > 0){
            log.info("    If the printer is in fiscal mode");
        }
        if ((status[5] & 1 << 2) > 0){
            log.info("    Last fiscal closure not OK");
        }
        if ((status[5] & 1 << 1) > 0){
            log.info("    If the fiscal memory has been formatted");
        }
        if ((status[5] & 1) > 0){
            log.info("    If the fiscal memory is in 'read-only' mode");
        }
        log.info("****************************************************");
    }

    private String getMessage(DatecsResult result) {
        return "";
    }

    private String getMessage(int error) {
        ResourceBundle messages = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.shtrih.messages");
        try {
            return messages.getString(String.format("%d", error));
        } catch (Throwable ex) {
            return messages.getString("undefined");
        }
    }

    @Override
    public void setDefaultValues() {
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    @Override public void correctTime() throws IOException, InterruptedException { }

    @Override public boolean isNeedCorrectTime() throws IOException {
        return false;
    }

    /**
     * A group operation is printed as one ordinary sale receipt through print(Operation,
     * RenderData).
     */
    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        print(operation, renderData);
    }

    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {

    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }
}
