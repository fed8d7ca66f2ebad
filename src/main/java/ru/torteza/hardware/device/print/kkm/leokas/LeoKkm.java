/*
 * Drives a fiscal cash register through `Api` over a serial port. `print(Operation)` first brings
 * the device into a usable state with `validate`. For a cash sale that is not a copy, it opens a
 * receipt and adds recipient records, one operation line, rendered text and a cash payment, then
 * closes the receipt. Otherwise it prints the rendered text as a non-fiscal document. Failures
 * after the receipt is opened cancel it and go to `notifyOperationError`, but I/O errors are
 * rethrown without cancelling. `init` clears leftover device state at startup, and the report
 * methods turn device result codes into `ReportResult` objects with texts from `Msg`.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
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
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.render2.mc.MoneyCollectionRender;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

public class LeoKkm extends BaseKkm {
    private static final String SERVICE_NAME = "Оплата послуг";
    private static final String COMISSION_NAME = "Комісія";
    private static final String CHANGE_NAME = "Решта";

    private final SerialPort port;
    private final Api api;
    private final Logger log = Logger.getLogger("print");
    private final DeviceInfo deviceInfo;

    /**
     * `Api` wraps the same port the base class receives. `deviceInfo` is built once here and the
     * same object is returned by `getInfo`.
     */
    public LeoKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(DeviceType.LeokasKkm, port, options);
        this.port = port;
        this.api = new Api(port);
        this.deviceInfo = new DeviceInfo(DeviceType.LeokasKkm);
        this.deviceInfo.setVendor("LeoKas");
        this.deviceInfo.setPort(port.getName());
    }


    @Override
    public void print(Operation op, RenderData data) throws IOException {
        // Runs before anything else, so a receipt left open by an earlier failure is cancelled and
        // a shift is open before a new receipt starts.
        validate();

        log.info("Печатаю чек продажи");
        SumResult sr = op.getSumResult();
        try {
            // The fiscal branch is taken only when cash is positive and the operation is not a
            // copy. For example, a cash sum of 0 or a reprint goes to `printNonFiscalText`
            // instead.
            if (sr.getCash().getBasicSum() > 0 && !op.isCopy()) {
                log.info("Open receipt");
                api.openReceipt();

                // The out sum only decides whether the operation line is added; the amount booked
                // and paid is the cash sum. With out = 0 and cash = 500, no operation line is
                // added but a cash payment of 500 is still sent.
                int sum = op.getSumResult().getOut().getBasicSum();
                Service ps = op.getService();
                Dealer dealer = op.getDealer();

                Map<String, InputElement> inputElements = op.getInputElements();
                // Both "cheque_number" and "fp_transaction_id" must be present. A missing key
                // throws after the receipt is already open; below the receipt is cancelled and
                // the error is reported.
                String chequeNumber = inputElements.get("cheque_number").getValue();
                // The input value is kept only when it is non-empty and
                // `printer.cheque.complexformat` is true. With the property false, the operation's
                // check number, e.g. 123, becomes "123".
                if (chequeNumber == null || chequeNumber.isEmpty() ||
                        !AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
                    chequeNumber = Integer.toString(op.getCheckNumber());
                }


                // The four recipient records are sent in this order after the receipt is opened
                // and before the operation line. Their result codes are not checked.
                api.addRecepientData(Consts.RECEPIENT_OPERATION_NUMBER, inputElements.get("fp_transaction_id").getValue());
                api.addRecepientData(Consts.RECEPIENT_OPERATOR_SYSTEM, "Внутригосударственная платежная система 'FLASHPAY'");
                api.addRecepientData(Consts.RECEPIENT_OPERATION_SYSTEM_NUMBER, chequeNumber);
                api.addRecepientData(Consts.RECEPIENT_OPERATION_NAME, "Оплата послуг");

                // Bank account and BIK must be plain decimal digits. A parse failure ends
                // printing, cancels the receipt and is reported as an invalid service property.
                long bankRs = Long.parseLong(ps.getBankRs());
                int bankBik = Integer.parseInt(ps.getBankBik());
                String bankName = ps.getBankName();
                String inn = dealer.getInn();
                String name = dealer.getName();

                if (sum > 0) {
                    log.info("Add goods: " + sum);
                    check(api.addOperation(1100, sr.getCash().getBasicSum(), 0,
                            bankRs, bankBik, bankName, inn, name));
                }
                // Results of the text lines are only logged, so a failed line does not abort the
                // receipt.
                printFiscalText(op, data);

                log.info("Add cash");
                // The payment always equals the cash sum, so the receipt is paid exactly with no
                // change.
                check(api.payment(PaymentTool.Cash, sr.getCash().getBasicSum()));

                log.info("Close receipt");
                check(api.closeReceipt());
                log.info("Done");
            } else {
                printNonFiscalText(op, data);
            }
        } catch (NumberFormatException ex) {
            log.error("Invalid property in service", ex);
            log.info("Cancel receipt: " + Msg.getResult(api.cancelReceipt()));
            notifyOperationError(op, null, ex.getMessage());
        } catch (IOException ex) {
            log.error("I/O Error", ex);
            notifyOperationError(op, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Error on print receipt", ex);
            log.info("Cancel receipt: " + Msg.getResult(api.cancelReceipt()));
            notifyOperationError(op, null, ex.getMessage());
        }
    }

    @Override
    public void printGroup(GroupOperation op, RenderData data) throws IOException {

    }

    @Override
    public void print(MoneyCollection collection, RenderData data) throws IOException {
        // A money collection is rendered by a device-specific renderer chosen by render name and
        // always printed as a non-fiscal document.
        MoneyCollectionRender mcr = RenderFactory.createMoneyCollectionRender(DeviceType.LeokasKkm, data.getRenderName());
        printNonFiscalText(mcr.process(collection, data));
    }

    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {

    }

    /**
     * Every decision uses one status snapshot read at the start, and the results of cancel,
     * registration and shift opening are only logged, never checked.
     */
    private void validate() throws IOException {
        Status status = api.getStatus();
        log.info("Current status: " + status.asStr());
        if (status.isFiscDocOpen()) {
            log.info("Cancel check: " + Msg.getResult(api.cancelReceipt()));
        }
        if (!status.isOperatorReg()) {
            log.info("Reg operator=" + Msg.getResult(api.regUser(Consts.DEFAULT_USER_ID, Consts.DEFAULT_PASSWORD)));
        }
        if (!status.isShiftOpen()) {
            log.info("Open shift: " + Msg.getResult(api.openShift()));
        }
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        Status status = api.getStatus();
        return new PrinterStatus(true, status.isLocked(), status.isPaperEnd(), status.isPaperNearEnd());
    }

    @Override
    public short nextCheckNumber() {
        return 0;
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    /**
     * Startup recovery from a single status read. A locked device closes a Z report into memory,
     * an open fiscal receipt is cancelled, and an open non-fiscal document is closed, in that
     * order.
     */
    @Override
    public void init() throws IOException {
        Status status = api.getStatus();
        log.info("Current status: " + status.asStr());
        if (status.isLocked()) {
            log.info("Close report z to mem: " + Msg.getResult(api.printReport(ReportType.ZReportToMem)));
        }
        if (status.isFiscDocOpen()) {
            log.info("Cancel receipt: " + Msg.getResult(api.cancelReceipt()));
        }
        if (status.isDocOpen()) {
            log.info("Close doc: " + Msg.getResult(api.closeDoc()));
        }
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        // Reports the port's state directly rather than asking the device.
        return port.isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    @Override
    public ReportResult formReportX() throws IOException {
        int res = api.printReport(ReportType.X);

        // The flag is set whenever the device returns a non-zero code, and the text comes from
        // `Msg`.
        return new ReportResult(res, res != 0, Msg.getResult(res));
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        int res = 0;
        // Repeats the Z report while the device returns 0 and stops at the first non-zero code.
        // The flag is false only for code 0x011E. For example, results 0 then 0x011E give
        // `ReportResult(0x011E, false, text)`.
        do {
            res = api.printReport(ReportType.ZReportFromMem);
        }
        while (res == 0);

        return new ReportResult(res, res != 0x011E, Msg.getResult(res));
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        return formReportZ();
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        int res = api.printReport(ReportType.ZReportToMem);

        return new ReportResult(res, res != 0, Msg.getResult(res));
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        return new ReportResult(0, true, "Not supported yet.");
    }

    @Override
    public void setDefaultValues() throws IOException {

    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        return false;
    }

    @Override
    public void correctTime() throws IOException, InterruptedException {

    }

    /**
     * Logs the code text and turns any non-zero result into a plain `Exception`. Inside `print`,
     * the catch-all handler then cancels the receipt.
     */
    private void check(int res) throws Exception {
        log.info("Result: " + Msg.getResult(res));
        if (res != 0) {
            throw new Exception("Execution error");
        }
    }

    /**
     * Only the first rendered string is printed, split into chunks of up to 26 characters. Because
     * `.` does not match a newline, chunks also break at line ends and empty lines produce
     * nothing; "ab\ncd" prints "ab" and "cd", and a 30-character line prints 26 plus 4.
     */
    private void printFiscalText(Operation op, RenderData data) throws IOException {
        log.info("Print custom text in receipt");
        String[] str = RenderManager.renderingOperation(DeviceType.LeokasKkm, op, data);
        if (str != null && str.length > 0) {
            Matcher m = Pattern.compile(".{1,26}").matcher(clear(str[0]));
            while (m.find()) {
                String prn = m.group(0);
                log.info("Печатю строку: " + prn + ", res=" + Msg.getResult(api.printLine44(prn)));
            }
        }
    }

    private void printNonFiscalText(Operation op, RenderData data) throws IOException {
        printNonFiscalText(RenderManager.renderingOperation(DeviceType.LeokasKkm, op, data));
    }

    /**
     * A null or empty array leaves the device untouched. Otherwise the operator is registered if
     * needed, a document is opened, 40-character chunks are printed, and the document is closed,
     * with each result only logged.
     */
    private void printNonFiscalText(String[] str) throws IOException {
        log.info("Print custom text");
        if (str != null && str.length > 0) {
            Status status = api.getStatus();
            if (!status.isOperatorReg()) {
                log.info("Reg operator=" + Msg.getResult(api.regUser(Consts.DEFAULT_USER_ID, Consts.DEFAULT_PASSWORD)));
            }
            log.info("Open document: " + Msg.getResult(api.openDoc()));
            Matcher m = Pattern.compile(".{1,40}").matcher(clear(str[0]));
            while (m.find()) {
                String prn = m.group(0);
                log.info("    Print: " + prn + ", res=" + Msg.getResult(api.printLine(prn)));
            }
            log.info("Close document: " + Msg.getResult(api.closeDoc()));
        }


    }

    /**
     * `<br>` and `<br/>` become newlines before other tags are stripped, otherwise the general
     * pattern would remove them without a line break. "<b>A</b><br>B" becomes "A\nB".
     */
    private String clear(String str) {
        return str.replace("<br>", "\n").replace("<br/>", "\n").replaceAll("<[^<>]+>", "");
    }
}
