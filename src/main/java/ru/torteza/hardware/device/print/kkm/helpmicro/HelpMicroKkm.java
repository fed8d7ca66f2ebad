/*
 * Drives a fiscal cash register over a serial port by handing each operation to a HelpMicroApi
 * wrapper and turning its integer result codes into log lines and ReportResult objects. To print
 * an operation, it opens a check, adds sale lines for the account top-up, change card and
 * commission, records cash and cashless payments, appends two comment lines and closes the check.
 * To print a money collection, it prints a text document with one row per denomination. When
 * opening a check or text document fails, fixError runs a corrective step chosen by the code, and
 * the open is retried once. Codes become text through a messages resource bundle keyed by their
 * two-digit hex form.
 */
package ru.torteza.hardware.device.print.kkm.helpmicro;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.kkm.KkmListener;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;

public class HelpMicroKkm implements Kkm{
    private SerialPort port;
    private HelpMicroApi api;
    private Logger log;
    /**
     * A HashSet, so adding an equal listener again keeps a single entry.
     */
    private Set<KkmListener> listeners;
    private KkmOptions options;

    /**
     * Options are stored without a null check. The api is built on the same port, so open and
     * close go through the api while isOpen reads the port directly.
     */
    public HelpMicroKkm(SerialPort port, KkmOptions options) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");

        this.port = port;
        this.options = options;
        api = new HelpMicroApi(port);
        log = org.apache.log4j.Logger.getLogger("print");
        listeners = new HashSet<KkmListener>();
    }

    /**
     * Выполнить печать X-отчета
     *
     * @throws IOException
     */
    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Пробую снять X-отчет");
        int res = api.doReportX();

        // The error flag is true whenever the code is nonzero, so a code of 0 gives code 0, flag
        // false and the message for key "0x00".
        ReportResult reportResult = new ReportResult(res, res != 0, getMessage(res));
        log.info("Снятие X-отчета завершилось результатом: " + reportResult);
        return reportResult;
    }

    /**
     * Выполнить печать Z-отчета
     *
     * @throws IOException
     */
    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Пробую снять Z-отчет");
        int res = api.doReportZ();

        ReportResult reportResult = new ReportResult(res, res != 0, getMessage(res));
        log.info("Снятие Z-отчета завершилось результатом: " + reportResult);
        return reportResult;
    }

    /**
     * Выполнить печать Z-отчетов, сохраненных в памяти ККМ
     *
     * @throws IOException
     */
    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Пробую снять Z-отчеты из памяти");

        int res = 0;
        int i = 0;
        // Calls the device at most 20 times and stops at the first nonzero code. If three calls
        // return 0 and the fourth returns 0xD7, i ends at 4 and the branch below reports success.
        // If all 20 return 0, res stays 0 and success is also reported below.
        while ((i < 20) && (res == 0)) {
            res = api.doReportZFromMem();
            log.info("Снимаю отчет № " + i + ", res=" + res);
            i++;
        }

        // 0xD7 is the one nonzero code treated as success; it is reported as code 0 with the
        // message for 0.
        if (res == 0xD7) {
            log.info("Распечатаны все отчеты из памяти");
            return new ReportResult(0, false, getMessage(0));
        }

        ReportResult reportResult = new ReportResult(res, res != 0, getMessage(res));
        log.info("Печать Z-отчетов завершилась результатом: " + reportResult);
        return reportResult;

    }

    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {
        //касса не умеет печатать произвольные данные
    }

    /**
     * Выполнить печать операций
     *
     * @param operation операция
     * @param data      предварительно подготовленные для данной ККМ данные
     * @throws IOException
     */
    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        log.info("~~~~ Печатаю операцию ~~~~ : " + operation);
        // A null operation is logged first, then the method returns without touching the device.
        if (operation == null) return;

        // Откроем чек
        log.info("Открываю чек");

        int res = api.openCheck();
        addRes(res);
        // One recovery attempt and one retry. If the retry also fails, the method only logs and
        // returns, so callers get no exception and no result code.
        if (res != 0) {
            fixError(res);
            log.info("Повторно открываю чек");
            res = api.openCheck();
            addRes(res);
            if (res != 0) {
                log.error("Невозможно распечатать чек");
                return;
            }
        }

        // getString throws MissingResourceException if the purchase, change or comission key is
        // absent from this bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");

        // Продажи
        // лс
        SumResult sumResult = operation.getSumResult();

        if (!sumResult.getOut().isEmpty()) {
            log.info("Добавляю покупку - пополнение л/с");
            // The three sale lines differ in the first code (0x02, 0x03, 0x04), the sum and the
            // byte arguments. The commission line swaps the first and last byte values, giving
            // 2,1,1 instead of 1,1,2.
            res = api.addFullSaleToCheck(0x02, sumResult.getOut().getBasicSum(), 1000, (byte) 1, (byte) 1, (byte) 2,
                    bundle.getString("purchase"));
            addRes(res);
            // Returning here leaves the already opened check neither closed nor cancelled; this
            // holds for every early return after the check is opened.
            if (res != 0) {
                log.info("Невозможно распечатать чек");
                return;
            }
        }
        //карта сдачи
        if (!sumResult.getChange().isEmpty()) {
            log.info("Добавляю покупку - карта сдачи");
            res = api.addFullSaleToCheck(0x03, sumResult.getChange().getBasicSum(), 1000, (byte) 1, (byte) 1, (byte) 2,
                    bundle.getString("change"));
            addRes(res);
            if (res != 0) {
                log.info("Невозможно распечатать чек");
                return;
            }
        }
        //комиссия
        if (!sumResult.getCommission().isEmpty()) {
            log.info("Добавляю покупку - комиссия");
            res = api.addFullSaleToCheck(0x04, sumResult.getCommission().getBasicSum(), 1000, (byte) 2, (byte) 1, (byte) 1,
                    bundle.getString("comission"));
            addRes(res);
            if (res != 0) {
                log.info("Невозможно распечатать чек");
                return;
            }
        }

        // Наличные
        Sum cash = operation.getSumResult().getCash();
        if (cash != null && !cash.isEmpty()) {
            log.info("Вношу наличные деньги: " + cash);
            // Payment type 0 carries the cash sum, and type 1 below carries the cashless sum.
            res = api.payCheck((byte) 0, cash.getBasicSum(), 0);
            addRes(res);
            if (res != 0) {
                log.info("Невозможно распечатать чек");
                return;
            }
        }

        // Безналичные
        Sum cashless = operation.getSumResult().getCashLess();
        if (cashless != null && !cashless.isEmpty()) {
            log.info("Вношу карты сдачи: " + cashless);
            res = api.payCheck((byte) 1, cashless.getBasicSum(), 0);
            addRes(res);
            if (res != 0) {
                log.info("Невозможно распечатать чек");
                return;
            }
        }

        log.info("Добавляю комментарий");
        // Both comment results are only logged, so a failed comment does not stop the check from
        // closing. getService must be non-null.
        res = api.addCommentToCheck(operation.getService().getPrintName());
        addRes(res);

        log.info("Добавляю введенный номер(id1)");
        // The views map holds Strings, so a value of any other type in "id1" throws
        // ClassCastException.
        res = api.addCommentToCheck(operation.getViews().get("id1"));
        addRes(res);

        log.info("Закрываю чек");
        // The close result is only logged; the method returns normally whatever the code.
        res = api.closeCheck();
        addRes(res);

        log.info("Процедура печати завершена");
        log.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Выполнить печать инкассации
     *
     * @param moneyCollection собранные купюры
     * @param data            предварительно подготовленные для данной ККМ данные
     * @throws IOException
     */
    @Override
    public void print(MoneyCollection moneyCollection, RenderData data) throws IOException {
        log.info("Необходимо напечатать инкассацию: " + moneyCollection);

        log.info("Открываю чек комментариев");
        int res = api.openText();

        // Same single recover-and-retry pattern as opening a receipt, but for the text document.
        addRes(res);
        if (res != 0) {
            fixError(res);
            log.info("Повторно открываем чек комментариев");
            res = api.openText();
            addRes(res);
            if (res != 0) {
                log.error("Невозможно распечатать чек комментариев");
                return;
            }
        }

        api.printText("--------------------------");

        Keeper keeper = moneyCollection.getKeeper();
        Map<CashUnit, Integer> cash = keeper.getCashUnits();
        // The TreeSet orders units by their natural ordering, so CashUnit keys must be mutually
        // comparable or construction throws ClassCastException.
        SortedSet<CashUnit> set = new TreeSet<CashUnit>(cash.keySet());
        int total = 0;
        for (CashUnit unit : set) {
            // Auto-unboxing throws NullPointerException if a unit maps to a null count.
            int count = cash.get(unit);
            total += count;
            Sum sum = unit.getNominal().mul(count);
            // Both numbers use the default locale's number format, so grouping and decimal
            // separators follow the JVM locale.
            String nom = NumberFormat.getNumberInstance().format(unit.getNominal().getSum());
            String tot = NumberFormat.getNumberInstance().format(sum.getSum());
            // Right-aligns the nominal in 5 characters, the count in 5 and the total in 10.
            // Assuming getSum yields 100 for the nominal and 300 for the row sum, count 3 prints "
            // 100|    3|       300". Wider values are not cut; they push the row wider.
            api.printText(String.format("%5s|%5s|%10s", nom, count, tot));
        }
        api.printText("--------------------------");

        log.info("Закрываю чек");
        res = api.closeText();
        addRes(res);
    }

    /**
     * Возвращает текущее состояние ккм
     *
     * @return
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        int status = api.getPrinterStatus();
        PrinterStatus ps = new PrinterStatus();
        // Only the two lowest status bits are mapped to paper flags.
        ps.setPaperEnd((status & StatusMasks.PST_PAPER_END) > 0);
        ps.setPaperNearEnd((status & StatusMasks.PST_PAPER_NEAR) > 0);
        // For non-negative status, any value of 4 or more means some bit above the two paper bits
        // is set. For example, 0x2 gives near-end without error, while 0x12 gives near-end plus
        // error. A negative status never sets the error flag.
        ps.setError(status >= 0x4);

        return ps;
    }

    /**
     * Вернет следующий номер операции, если не удалось узнать следующий номер вернет -1
     *
     * @return
     */
    @Override
    public short nextCheckNumber() {
        try {
            // Keeps the low 16 bits as a signed short. 0x18000 becomes 0x8000, which is -32768,
            // and low bits 0xFFFF yield -1, the same value returned on IOException.
            return (short) (api.getLastCheckInfo() & 0xFFFF);
        } catch (IOException ex) {
            return -1;
        }
    }

    /**
     * Открыть соединение с принтером
     *
     * @throws IOException
     */
    @Override
    public void open() throws IOException {
        api.open();
    }

    /**
     * Закрыть соединение с принтером
     */
    @Override
    public void close() {
        api.close();
    }

    /**
     * Открыто ли соединение с принтером
     *
     * @return
     */
    @Override
    public boolean isOpen() {
        return port.isOpen();
    }

    /**
     * Полная информация о модели не поддерживается, всегда вернет null
     *
     * @return
     */
    @Override
    public DeviceInfo getInfo() {
        return null;
    }

    @Override
    public void init() throws IOException {
        // Clears buffers, opens a session, registers cashier 1 and opens a shift, in that order.
        // The result of each call is ignored. fixError also calls this method for code 0xF9.
        api.clearBuffers();
        api.openSession();
        api.registerKassir((short) 1, 0);
        api.openShift();
    }

    @Override
    public void addKkmListener(KkmListener kkmListener) {
        // Null listeners are ignored.
        if (kkmListener != null)
            listeners.add(kkmListener);
    }

    @Override
    public void setDefaultValues() {
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        return false;
    }

    /**
     * Коррекция времени не выполняется
     *
     * @throws IOException
     */
    @Override
    public void correctTime() throws IOException, InterruptedException {

    }

    /**
     * Codes 0xFE, 0xFD, 0xD3 and 0xF9 each get a recovery step. Any other code does nothing, so
     * the caller's retry runs against the same device state. IOException from these calls,
     * including from init, propagates to the print method.
     */
    private void fixError(int res) throws IOException {
        if (res == 0xFE) {
            log.info("Отменяю чек");
            addRes(api.cancelCheck());

            log.info("Закрываю чек");
            addRes(api.closeCheck());
        } else if (res == 0xFD) {
            log.info("Закрываю чек комментариев");
            addRes(api.closeText());
        } else if (res == 0xD3) {
            log.info("Закрываю z-отчет в память");
            addRes(api.doReportZToMem());
        } else if (res == 0xF9) {
            init();
        }
    }

    private void addRes(int res) {
        // %02X pads to at least two uppercase hex digits, so 0 prints as 0x00 and 215 as 0xD7.
        log.info("Результат: code=" + String.format("0x%02X", res) + ", message=" + getMessage(res));
    }

    private String getMessage(int error) {
        // The same hex string is the bundle key. A missing key raises MissingResourceException,
        // which is caught and replaced by the "undefined" entry; if that entry is missing too, the
        // exception escapes.
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.helpmicro.messages");

        try {
            return bundle.getString(String.format("0x%02X", error));
        } catch (Throwable ex) {
            return bundle.getString("undefined");
        }
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        // The group is printed as one operation through print(Operation, RenderData), so it yields
        // a single receipt.
        print(operation, renderData);
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        // Makes no device call and always returns code 0 with the error flag set and a null
        // message; the date-range report below returns the same.
        return new ReportResult(0, true, null);
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        return new ReportResult(0, true, null);
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }
}
