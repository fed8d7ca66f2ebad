/*
 * Drives a fiscal cash register over a serial port through TfaApi and fulfils the BaseKkm contract
 * for reports, clock correction, printing, status and start-up information. The print methods
 * render their input with RenderManager into an array of text blocks. When cash is present, the
 * first block is printed inside a fiscal check opened by openCheck; positions and payments are
 * then added, the check is closed, and the remaining blocks are printed as plain documents, each
 * followed by a paper feed and a cut. Device calls return int codes, and 0 is treated as success.
 * A nonzero code from openCheck or printText gets one recovery attempt through processError;
 * elsewhere notifyError reports the failure and throws, which ends the current print. The scroll
 * setting and the last-seen state, status and error flag are kept in fields and shared across
 * calls.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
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
import ru.torteza.hardware.device.print.kkm.tfa.answer.CheckResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FSState;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FSValidity;
import ru.torteza.hardware.device.print.kkm.tfa.answer.SessionResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaReportResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaState;
import ru.torteza.hardware.device.print.kkm.tfa.msg.TfaResultException;
import ru.torteza.hardware.device.print.kkm.tfa.msg.m;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

/**
 * Драйвер ККТ
 */
public class TfaKkm extends BaseKkm {

    /**
     * Every device command in this class goes through this object, which wraps the port passed to
     * the constructor.
     */
    private TfaApi api;
    private Logger log;
    private DeviceInfo deviceInfo;
    /**
     * Last status returned by getStatus, kept only so that a status is logged once, when it first
     * differs from the previous one.
     */
    private PrinterStatus lastStatus;
    private ResourceBundle bundle;
    /**
     * Extra feed lines from the options; stays 0 when the option is null or not positive. Plain
     * documents are fed 4 + scroll lines before the cut.
     */
    private int scroll;
    /**
     * Last device state seen by getStatus; a change in it is logged and clears globalError.
     */
    private TfaState lastState;
    /**
     * When true, getStatus reports an error whatever the device's own printer flags say.
     */
    private boolean  globalError;

    public TfaKkm(SerialPort port, KkmOptions options) {
        super(DeviceType.TfaKkm, port, options);
        // These checks run after the super call, so they protect the TfaApi and DeviceInfo setup
        // below from a null port or options.
        if (port == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        if (options == null) throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        api = new TfaApi(port);
        deviceInfo = new DeviceInfo(DeviceType.TfaKkm);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("TDKasbi");
        // The bundle supplies the position names under the keys "comission" and "change" used in
        // the print methods.
        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        log = Logger.getLogger("print");
        // Example: a scroll option of 3 gives scroll = 3, so plain documents are fed 7 lines; an
        // option of null or -1 leaves scroll at 0 and they are fed 4.
        if (options.getScroll() != null && options.getScroll() > 0) scroll = options.getScroll();
    }

    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Снятие отчета о состоянии расчетов");
        try {
            log.info("Начинаю формирование отчета");
            m.addResEx(api.startSettlementStatusReport());
            log.info("Формирую отчет");
            TfaResult<TfaReportResult> report = api.generateSettlementStatusReport();
            m.addResEx(report.getErrorCode());
            log.info("Номер ФД: " + report.getResult().getNumberFD());
            log.info("Фискальный признак: " + report.getResult().getFiscalFlag());
            log.info("Количество неподтверждённых документов: " + report.getResult().getUnconfirmedDocCount());
            log.info("Дата первого неподтверждённого документа: " + report.getResult().getFirstUnconfirmedDocDate());
            return new ReportResult(0, false, m.getMessage(0));
        } catch (TfaResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        // Returns a failed result with code -1 and sends nothing to the device; formReportZMem
        // does the same.
        return new ReportResult(-1, true, "Данная ККТ не поддерживает снятие Z-отчетов");
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        return new ReportResult(-1, true, "Данная ККТ не поддерживает снятие Z-отчетов");
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Закрытие смены без печати отчета");
        try {
            log.info("Начинаю формирование отчета");
            m.addResEx(api.startCloseSession(false));
            log.info("Формирую отчет");
            TfaResult<SessionResult> session =  api.closeSession();
            m.addResEx(session.getErrorCode());
            log.info("Номер закрытой смены: " + session.getResult().getNumber());
            log.info("Номер ФД: " + session.getResult().getNumberFD());
            log.info("Фискальный признак: " + session.getResult().getFiscalFlag());
            return new ReportResult(0, false, m.getMessage(0));
        } catch (TfaResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        return new ReportResult(-1, true, "Данная ККТ не поддерживает формирование отчётов по диапазону дат");
    }

    @Override
    public void setDefaultValues() throws IOException {
        // Sends nothing to the device; nothing is reset here.
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        Date now = new Date();
        Date kktTime = null;
        TfaResult<Date> date = api.getDate();
        if (date.getErrorCode() == 0) {
            kktTime = date.getResult();
            log.info("Время компьютера: " + now +  ", время ККТ: " + kktTime);
            // 3 * 60 * 1000 = 180000 ms. Smaller drifts in either direction give false.
            if(Math.abs(now.getTime() - kktTime.getTime()) > 3 * 60 * 1000) {
                log.info("Время отличается более чем на 3 минуты.");
                // A positive difference means the device lags behind. Example: 5 minutes behind
                // gives +300000, which is logged and returns false, leaving the correction to the
                // next shift close.
                if(now.getTime() - kktTime.getTime() > 0) {
                    log.info("Время ККТ отстает. Сменим при закрытии смены");
                } else if(now.getTime() - kktTime.getTime() < -2 * 60 * 60 * 1000) {
                    log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
                } else {
                    return true;
                }
            }
        } else {
            // If the date cannot be read, the method returns false, so a failed query never asks
            // for a correction.
            log.info("Ошибка при получении даты от ККТ: " + m.getMessage(date.getErrorCode()));
        }
        return false;
    }

    @Override
    public void correctTime() throws IOException, InterruptedException {
        log.info("Корректировка времени. Закрываем смену");
        int res = api.startCloseSession(false);
        m.addRes(res);
        if(res == 0) {
            res = api.closeSession().getErrorCode();
            m.addRes(res);
        }
        if(res == 0) {
            log.info("Проверяю время ККТ");
            Date now = new Date();
            TfaResult<Date> dateRes = api.getDate();
            m.addRes(dateRes.getErrorCode());
            if (dateRes.getErrorCode() == 0) {
                Date kktTime = dateRes.getResult();
                log.info("Время компьютера: " + now +  ", время ККТ: " + kktTime);
                // The absolute difference is used, so the wait also happens when the device clock
                // is behind.
                long sleepTime = Math.abs(now.getTime() - kktTime.getTime());
                if (sleepTime > 3 * 60 * 1000) {
                    log.info("Время отличается более чем на 3 минуты. Устанавливаю дату и время ККТ");
                    // Example: with the device 5 minutes ahead, the thread sleeps 300000 + 10000 =
                    // 310000 ms. The computer time taken afterwards is then 10 s past the device
                    // reading from before the wait. The calling thread is blocked for the whole
                    // span.
                    Thread.sleep(sleepTime + 10 * 1000);
                    now = new Date();
                    res = api.setDate(now);
                    m.addRes(res);
                    log.info("Дата и время успешно установлены");
                } else {
                    log.info("Коррекция времени не требуется");
                }
            }
        } else {
            log.info("Ошибка при закрытии смены. Не проверяю время ККТ");
        }
    }

    /**
     * Печать чека
     * @throws IOException
     */
    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        // The non-fiscal path is taken only when the base class allows it and the service flag is
        // exactly TRUE; a null flag counts as fiscal.
        if (isSupportedNotFiscalMode()) {
            if (Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
                printNotFiscal(operation, data);
                return;
            }
        }

        int res = 0;
        log.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        String name = operation.getService().getPrintName();
        // Amounts are basic-unit ints read before the try block, so an exception from these
        // getters is not caught by the handlers below.
        int sumOut = operation.getSumResult().getOut().getBasicSum();
        int sumComm = operation.getSumResult().getCommission().getBasicSum();
        int sumChange = operation.getSumResult().getChange().getBasicSum();
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        int sumCashLess = operation.getSumResult().getCashLess().getBasicSum();
        try {
            log.info("Суммы: " + operation.getSumResult());
            // Только наличная оплата, не копия
            if (sumCash > 0 && sumCashLess == 0 && !operation.isCopy()) {
                log.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");
                // openCheck already retries. notifyError always throws, so on a failure the rest
                // of this branch is skipped and the catch-all below only logs the exception.
                res = openCheck();
                m.addRes(res);
                if(res != 0) notifyError(operation, "openCheck", res);
                // Block 0 is printed inside the open check. Blocks 1 and later are printed as
                // separate documents after the check closes.
                String[] lines = RenderManager.renderingOperation(DeviceType.TfaKkm, operation, data);
                log.info("Печатаю текст:");
                // A null, empty or blank first block is skipped, and the check is still filled and
                // closed.
                if(lines != null && lines.length > 0 && !lines[0].trim().isEmpty()) printText(lines[0].trim());
                if(scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    api.scroll(scroll);
                }
                // Example: with sumOut = 100 and sumComm = 5, fiscal departments give two
                // positions, 100 under the service name and 5 under "comission". Without
                // departments there is one position of 105 under the service name. A zero amount
                // adds no position.
                if (data.isUseFiscalDepartments()) {
                    if (sumOut > 0) {
                        log.info("Добавляю товар(услуга)");
                        // All positions in this class use the same trailing arguments 1, 6, 4.
                        // Failures of these service positions are only recorded and do not stop
                        // the check.
                        res = api.addOperation(name, sumOut, 1, 6, 4);
                        m.addRes(res);
                    }
                    if (sumComm > 0) {
                        log.info("Добавляю товар(услуга)");
                        res = api.addOperation(bundle.getString("comission"), sumComm, 1, 6, 4);
                        m.addRes(res);
                    }
                } else if (sumOut + sumComm > 0) {
                    log.info("Добавляю товар(услуга): " + name + " : " + (sumOut + sumComm));
                    res = api.addOperation(name, sumOut + sumComm, 1, 6, 4);
                    m.addRes(res);
                }
                // Change is added as one more positive position. Example: 100, 5 and 20 give
                // positions 100, 5 and 20, or 105 and 20 without departments.
                if (sumChange > 0) {
                    log.info("Добавляю товар(услуга): " + bundle.getString("change") + " : " + sumChange);
                    res = api.addOperation(bundle.getString("change"), sumChange, 1, 6, 4);
                    m.addRes(res);
                    if(res != 0) notifyError(operation, "addOperation", res);
                }
                log.info("Вносим наличные деньги: " + sumCash);
                // The whole cash sum is passed as the second argument with 0 as the third;
                // closeCheck below is then given the same sumCash.
                res = api.addPaymentData(1, sumCash, 0);
                m.addRes(res);
                if(res != 0) notifyError(operation, "addPaymentData", res);
                log.info("Закрываем документ");
                TfaResult<CheckResult> closeCheck = api.closeCheck(1, sumCash, null);
                res = closeCheck.getErrorCode();
                m.addRes(res);
                if(res != 0) notifyError(operation, "addPaymentData", res);
                // These values are only logged, and they are read only after the closing code has
                // been checked.
                log.info("Номер чека за смену: " + closeCheck.getResult().getNumber());
                log.info("Номер ФД: " + closeCheck.getResult().getNumberFD());
                log.info("Фискальный признак: " + closeCheck.getResult().getFiscalFlag());

                // Остальные документы
                if(lines != null) {
                    for(int i = 1; i < lines.length; i++) {
                        if(!lines[i].trim().isEmpty()) {
                            String line = lines[i].trim();
                            log.info("Печатаю следующий чек: " + line);
                            printText(line);
                            api.scroll(4 + scroll);
                            api.cut();
                            ThreadUtil.sleep(i == lines.length - 1 ? 0 : 2000);
                        }
                    }
                }

            // Наличная и безналичная оплата, не копия
            } else if (sumCash > 0 && sumCashLess != 0 && !operation.isCopy()) {
                log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
                res = openCheck();
                m.addRes(res);
                if(res != 0) notifyError(operation, "openCheck", res);
                String[] lines = RenderManager.renderingOperation(DeviceType.TfaKkm, operation, data);
                log.info("Печатаю текст:");
                if(lines != null && lines.length > 0 && !lines[0].trim().isEmpty()) printText(lines[0].trim());
                if(scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    api.scroll(scroll);
                }
                log.info("Добавляю товар(услуга)");
                res = api.addOperation(name, sumCash, 1, 6, 4);
                m.addRes(res);
                if(res != 0) notifyError(operation, "addOperation", res);
                log.info("Вносим наличные деньги");
                res = api.addPaymentData(1, sumCash, 0);
                m.addRes(res);
                if(res != 0) notifyError(operation, "addPaymentData", res);
                log.info("Закрываем документ");
                TfaResult<CheckResult> closeCheck = api.closeCheck(1, sumCash, null);
                res = closeCheck.getErrorCode();
                m.addRes(res);
                if(res != 0) notifyError(operation, "addPaymentData", res);
                log.info("Номер чека за смену: " + closeCheck.getResult().getNumber());
                log.info("Номер ФД: " + closeCheck.getResult().getNumberFD());
                log.info("Фискальный признак: " + closeCheck.getResult().getFiscalFlag());


                // Остальные документы
                if(lines != null) {
                    for(int i = 1; i < lines.length; i++) {
                        if(!lines[i].trim().isEmpty()) {
                            String line = lines[i].trim();
                            log.info("Печатаю следующий чек: " + line);
                            printText(line);
                            api.scroll(4 + scroll);
                            api.cut();
                            ThreadUtil.sleep(i == lines.length - 1 ? 0 : 2000);
                        }
                    }
                }


            } else {
                // Rendered for the TfaPrinter device type, and every block is printed, including
                // blank ones. printText ignores blank text, but the feed and cut still happen for
                // each block.
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст: " + data.getRenderName());
                String[] lines = RenderManager.renderingOperation(DeviceType.TfaPrinter, operation, data);
                log.info(Arrays.toString(lines));
                if(lines != null) {
                    for(int i = 0; i < lines.length; i++) {
                        printText(lines[i]);
                        api.scroll(4 + scroll);
                        api.cut();
                        ThreadUtil.sleep(i == lines.length - 1 ? 0 : 2000);
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        } finally {
            // The elapsed time is logged on every exit path, including a rethrown exception.
            log.info("****** Время печати чека: " + (System.currentTimeMillis() - start) +" ms");
        }
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        if (isSupportedNotFiscalMode()) {
            if (Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
                printNotFiscal(operation, data);
                return;
            }
        }

        int res = 0;
        log.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        int sumOut = operation.getSumResult().getOut().getBasicSum();
        int sumComm = operation.getSumResult().getCommission().getBasicSum();
        int sumChange = operation.getSumResult().getChange().getBasicSum();
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        int sumCashLess = operation.getSumResult().getCashLess().getBasicSum();
        try {
            log.info("Суммы: " + operation.getSumResult());
            // Есть наличная оплата
            if (sumCash > 0) {
                log.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");
                res = openCheck();
                m.addRes(res);
                if(res != 0) notifyError(operation, "openCheck", res);
                String[] lines = RenderManager.renderingOperation(DeviceType.TfaKkm, operation, data);
                log.info("Печатаю текст:");
                if(lines != null && lines.length > 0 && !lines[0].trim().isEmpty()) printText(lines[0].trim());

                if(scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    api.scroll(scroll);
                }

                // табличная часть
                if (operation.getChildOperations() != null && operation.getChildOperations().size() > 0) {
                    log.info("Печатаю табличную часть документа");
                    if (data.isUseFiscalDepartments()) {
                        for (ChildOperation co : operation.getChildOperations()) {
                            log.info("Обрабатываю подуслугу: " + co);
                            // sumOut and sumComm are overwritten with each child's own amounts.
                            // Example: children of 50+2 and 30+0 with departments give positions
                            // 50, 2 and 30.
                            sumOut = co.getSumOutcome().getBasicSum();
                            sumComm = co.getCommission().getBasicSum();
                            String name = co.getService().getPrintName();
                            log.info("Печатаю название сервиса: " + name);
                            if (sumOut > 0) {
                                res = api.addOperation(name, sumOut, 1, 6, 4);
                                m.addRes(res);
                            }
                            if (sumComm > 0) {
                                res = api.addOperation(bundle.getString("comission"), sumComm, 1, 6, 4);
                                m.addRes(res);
                            }
                        }

                    } else if (sumOut + sumComm > 0) {
                        for (ChildOperation co : operation.getChildOperations()) {
                            log.info("Обрабатываю подуслугу: " + co);
                            sumOut = co.getSumOutcome().getBasicSum();
                            sumComm = co.getCommission().getBasicSum();
                            String name = co.getService().getPrintName();
                            log.info("Печатаю название сервиса: " + name);
                            if (sumOut + sumComm > 0) {
                                res = api.addOperation(name, sumOut + sumComm, 1, 6, 4);
                                m.addRes(res);
                            }
                        }
                    }
                }
                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю карту сдачи");
                    // sumChange is the group change total, and it is the same value as the
                    // condition above.
                    res = api.addOperation(bundle.getString("change"), sumChange, 1, 6, 4);
                    m.addRes(res);
                    if(res != 0) notifyError(operation, "addOperation", res);
                }
                log.info("Вносим наличные деньги: " + sumCash);
                // Two payment calls are made: cash as the second argument, then cashless as the
                // third with 0 cash.
                res = api.addPaymentData(1, sumCash, 0);
                m.addRes(res);
                if(res != 0) notifyError(operation, "addPaymentData", res);
                log.info("Вносим безналичные деньги: " + sumCashLess);
                res = api.addPaymentData(1, 0, sumCashLess);
                m.addRes(res);
                if(res != 0) notifyError(operation, "addPaymentData", res);
                log.info("Закрываем документ");
                TfaResult<CheckResult> closeCheck = api.closeCheck(1, sumCash, null);
                res = closeCheck.getErrorCode();
                m.addRes(res);
                if(res != 0) notifyError(operation, "addPaymentData", res);
                log.info("Номер чека за смену: " + closeCheck.getResult().getNumber());
                log.info("Номер ФД: " + closeCheck.getResult().getNumberFD());
                log.info("Фискальный признак: " + closeCheck.getResult().getFiscalFlag());


                // Остальные документы
                if(lines != null) {
                    for(int i = 1; i < lines.length; i++) {
                        if(!lines[i].trim().isEmpty()) {
                            String line = lines[i].trim();
                            log.info("Печатаю следующий чек: " + line);
                            printText(line);
                            api.scroll(4 + scroll);
                            api.cut();
                            ThreadUtil.sleep(i == lines.length - 1 ? 0 : 2000);
                        }
                    }
                }

            } else {
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст: " + data.getRenderName());
                String[] lines = RenderManager.renderingOperation(DeviceType.TfaPrinter, operation, data);
                log.info(Arrays.toString(lines));
                if(lines != null) {
                    for(int i = 0; i < lines.length; i++) {
                        printText(lines[i]);
                        api.scroll(4 + scroll);
                        api.cut();
                        ThreadUtil.sleep(i == lines.length - 1 ? 0 : 2000);
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        } finally {
            log.info("****** Время печати чека: " + (System.currentTimeMillis() - start) +" ms");
        }
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        log.info("Посылаю на печать");
        // Each array element is one money-collection receipt; null or blank elements are skipped.
        String[] res = RenderManager.renderingMoneyCollection(DeviceType.TfaKkm, moneyCollection, renderData);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                // Пауза между чеками
                if(i != 0) ThreadUtil.sleep(3000L);

                String str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    printText(str);
                    log.info("Прокручиваю строк: " + (4 + scroll));
                    api.scroll(4 + scroll);
                    log.info("Отрезаю");
                    api.cut();
                }
            }
        }
        log.info("Печать завершена");
    }

    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {
        // Only the first rendered block is printed; any further blocks are ignored.
        String[] lines = RenderManager.renderingCustomData(DeviceType.TfaKkm, data, renderData);
        log.info("Печатаю текст:");
        if(lines != null && lines.length > 0 && !lines[0].trim().isEmpty()) {
            printText(lines[0].trim());
            log.info("Прокручиваю строк: " + scroll);
            // The logged number is scroll, but the paper is fed 4 + scroll lines.
            api.scroll(4+scroll);
            log.info("Отрезаю");
            m.addRes(api.cut());
        } else {
            log.error("Нечего печатать");
        }
    }

    /**
     * Получение статуса устройства
     * @throws IOException
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus ps = new PrinterStatus();
        TfaResult<TfaState> status = api.getStatus();
        if(status.getErrorCode() == 0) {
            TfaState state = status.getResult();
            state.getPrinterStatus();
            ps.setOnline(state.isPrinterConnected());
            ps.setError(state.isPrinterError());
            ps.setPaperEnd(state.isPaperEnd());
            // A change of state is logged once and resets globalError, so the forced error below
            // lasts until the device reports a different state.
            if(lastState == null || !lastState.equals(state)) {
                log.info("State: " + state);
                lastState = state;
                globalError = false;
                if(state.isCriticalError()) log.info("Блокировка при критической ошибке ККТ");
            }
        } else {
            log.error("Ошбика при получении статуса принтера: " + m.getMessage(status.getErrorCode()));
        }
        if (globalError) ps.setError(globalError);
        // On the first call lastStatus is null, so the first status is always logged.
        if(!ps.equals(lastStatus)) {
            log.info("Получен новый статус: " + ps);
            lastStatus = ps;
        }
        return ps;
    }

    @Override
    public short nextCheckNumber() {
        Random rnd = new Random();
        return (short) rnd.nextInt(16000);
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void init() throws IOException {
        log.info("-----------------------------------------------------------");
        log.info("Порт: " + api.getPort());
        log.info("-----------------------------------------------------------");
        String softVerKKT = "-";
        TfaResult<String> strRes = api.getSoftwareVersion();
        if(strRes.getErrorCode() == 0) {
            softVerKKT = strRes.getResult();
            log.info("Версия ПО: " + softVerKKT);
        } else {
            log.error("Ошибка при получении версии ПО ККТ: " +  m.getMessage(strRes.getErrorCode()));
        }
        String serial = "";
        TfaResult<TfaState> stRes = api.getStatus();
        if(stRes.getErrorCode() == 0) {
            TfaState st = stRes.getResult();
            serial = st.getFactoryNamber();
            log.info("Заводской номер ККТ: " + serial);
            log.info("Время ККТ: " + st.getDate());
            log.info("Наличие критических ошибок ККТ: " + st.isCriticalError());
            if (st.getPrinterStatus() == 0) {
                log.info("Статус ПУ: OK");
            } else {
                log.info("Статус ПУ: ERROR (" + st.getPrinterStatus() + ")");
            }
        } else {
            log.error("Ошибка при получении статуса ККТ: " +  m.getMessage(stRes.getErrorCode()));
        }

        strRes = api.getModel();
        if(strRes.getErrorCode() == 0) {
            log.info("Модель: " + strRes.getResult());
        } else {
            log.error("Ошибка при получении модели ККТ: " +  m.getMessage(strRes.getErrorCode()));
        }
        log.info("-----------------------------------------------------------");
        String softVerFS = "-";
        strRes = api.getFSSoftwareVersion();
        if(strRes.getErrorCode() == 0) {
            softVerFS = strRes.getResult();
            log.info("Версия ПО ФН: " + softVerFS);
        } else {
            log.error("Ошибка при получении версии ПО ФН: " +  m.getMessage(strRes.getErrorCode()));
        }
        strRes = api.getFSSoftwareVersion();
        if(strRes.getErrorCode() == 0) {
            log.info("Заводской номер ФН: " + strRes.getResult());
        } else {
            log.error("Ошибка при получении заводского номер ФН: " + m.getMessage(strRes.getErrorCode()));
        }
        TfaResult<FSValidity> valRes = api.getFSValidity();
        if(valRes.getErrorCode() == 0) {
            FSValidity fsv = valRes.getResult();
            log.info("Срок действия ФН: " + fsv.getValidity());
            log.info("Доступно перерегистраций: " + fsv.getAvaliableReregistration());
            log.info("Проведено перерегистраций: " + fsv.getCarriedOutReregistration());
        } else {
            log.error("Ошибка при получении срока действия ФН: " + m.getMessage(valRes.getErrorCode()));
        }
        // The serial comes from the state query, and both firmware strings get a "ККТ: " or "ФН: "
        // prefix.
        deviceInfo.setSerial(serial);
        deviceInfo.setFirmware("ККТ: " + softVerKKT);
        deviceInfo.setFirmware1("ФН: " + softVerFS);
        log.info("-----------------------------------------------------------");
        log.info("Завершили процедуру инициализации");
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        // Reports the state of the port held by the api, not a device reply.
        return api.getPort().isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    /**
     * Tries to recover from a device code and returns 0 when the recovery succeeded. It returns
     * the failing code from the recovery, or -1 for an unhandled code, in which case callers give
     * up.
     */
    private int processError(int error) throws IOException {
        log.info("Пытаюсь устранить ошибку: " + error);
        int res = -1;
        // Codes 1 and 2 lead to a fiscal storage query. If no session is open, one is opened in
        // two steps; if a document is in progress (current document nonzero), it is cancelled. If
        // neither applies, the result stays 0.
        if (error == 1 || error == 2) {
            TfaResult<FSState> stateRes = api.getFSState();
            log.info("state: " + stateRes.getResult());
            res = stateRes.getErrorCode();
            m.addRes(res);
            if(res == 0) {
                FSState st = stateRes.getResult();
                if (!st.isOpenSession()) {
                    res = api.startOpenSession(false);
                    m.addRes(res);
                    if(res == 0) {
                        res = api.openSession().getErrorCode();
                        m.addRes(res);
                    }
                } else if (st.getCurrentDoc() != 0) {
                    res = api.cancelCurrentFD();
                    m.addRes(res);
                }
            }
        } else if (error == 22) {
            m.addRes(api.startCloseSession(false));
            res = api.closeSession().getErrorCode();
            m.addRes(res);
        } else if (error == 49) {
            Date now = new Date();
            res = api.setDate(now);
        } else {
            log.info("Обработчик для данного кода ошибки отсутствует: " + error);
        }
        return res;
    }

    /**
     * Reports m.getMessage(result) on the operation and then always throws, with the procedure
     * name and code in the message.
     */
    private void notifyError(Operation op, String procedure, int result) throws Exception {
        notifyOperationError(op, procedure, m.getMessage(result));
        throw new Exception("Не могу распечатать документ," +
                "proc=" + procedure +
                ",res=" + result);
    }

    /**
     * Makes up to three attempts. Example: the first attempt returns 1, processError opens a
     * session and returns 0, the second attempt returns 0, so the result is 0. If processError
     * fails, the original code is returned at once. If all three attempts fail but are recovered,
     * the third code is returned.
     */
    private int openCheck() throws IOException {
        int res = 0;
        for(int i = 0; i < 3; i++) {
            log.info("Открываю чек");
            res = api.openCheck();
            m.addRes(res);
            if(res == 0) return 0;
            if(processError(res) != 0) return res;
        }
        return res;
    }

    /**
     * Splits the trimmed text on "<br>" and prints each part. A failed part gets one processError
     * recovery and one retry. The first code that stays nonzero is returned and the remaining
     * parts are dropped. Null or blank text prints nothing and returns 0.
     */
    private int printText(String text) throws IOException {
        int res = 0;
        if(text != null && !text.trim().isEmpty()) {
            String[] parts = text.trim().split("<br>");
            for(String part: parts) {
                res = api.printText(0, 0, part);
                m.addRes(res);
                if(res != 0) {
                    if(processError(res) != 0) return res;
                    res = api.printText(0, 0, part);
                    m.addRes(res);
                    if(res != 0) return res;
                }
            }
        }
        return res;
    }

}
