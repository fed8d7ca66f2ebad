/*
 * Drives a Comepay fiscal register. Fiscal commands go through ComepayApi, and plain text goes
 * through ComepayPrinter on the same port. print opens a sale receipt when cash was paid and the
 * operation is not a copy. It then prints the header, adds the items, closes the receipt with the
 * payment sums and cuts, and prints the remaining rendered pages as plain text. Otherwise every
 * page is printed as plain text. A device error in a receipt step triggers notifyError, whose
 * exception the catch in print absorbs, so the receipt stops but the caller sees no error. Only
 * IOException propagates to the caller.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

public class ComepayKkm extends BaseKkm{
    private final ComepayApi api;
    private final Logger log=Logger.getLogger("print");
    private final DeviceInfo deviceInfo;
    private final ComepayPrinter printer;
    /**
     * The number of blank lines fed before each cut. It is 0 when the options or their scroll
     * value are null, or when the value is not positive.
     */
    private final int scroll;

    public ComepayKkm(SerialPort port, KkmOptions options) {
        super(DeviceType.ComepayKkm, port, options);
        api=new ComepayApi(port);
        printer=new ComepayPrinter(port);
        deviceInfo=new DeviceInfo(DeviceType.ComepayKkm);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("Comepay");
        scroll= options != null&&options.getScroll()!=null && options.getScroll() > 0 ?options.getScroll():0;
    }

    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Снимаю X-отчет");
        int res=api.reportX();
        addRes(res);
        // Any nonzero device code marks the result as an error. The message text comes from
        // ComepayUtil.
        return new ReportResult(res,res!=0,ComepayUtil.getMessage(res));
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Снимаю Z-отчет");
        int res=api.reportZ();
        addRes(res);
        // Z-report details are read and forwarded only after a successful report.
        if(res==0){
            notifyZReportInfo(api.readZReportInfo());
        }
        return new ReportResult(res,res!=0,ComepayUtil.getMessage(res));
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Распечатать Z-отчеты из памяти");
        int res=api.printReportZFromMem();
        addRes(res);
        return new ReportResult(res,res!=0,ComepayUtil.getMessage(res));
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Закрываю Z-отчет в памяти");
        int res=api.putReportZToMem();
        addRes(res);
        if(res==0){
            notifyZReportInfo(api.readZReportInfo());
        }
        return new ReportResult(res,res!=0,ComepayUtil.getMessage(res));
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        log.info("Формирую отчет по диапазону дат, от " + start+", до " + finish+", short=" + shortReport);
        // A short report maps to REPORT_COMPACT (0), otherwise to REPORT_FULL (1).
        int res=api.reportByDateRange(start,finish,shortReport?ComepayConst.REPORT_COMPACT:ComepayConst.REPORT_FULL);
        addRes(res);
        return new ReportResult(res,res!=0,ComepayUtil.getMessage(res));
    }

    @Override
    public void setDefaultValues() throws IOException {
    }

    @Override
    public void print(Operation operation, RenderData renderData) throws IOException {
        if(isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())){
            printNotFiscal(operation,renderData);
            return;
        }
        log.info("Begin------------------------------------------------------");
        long start=System.currentTimeMillis();
        try{
            // The fiscal path runs only when the cash sum is positive and the operation is not a
            // copy.
            if (operation.getSumResult().getCash().getBasicSum() > 0&&!operation.isCopy()){
                // Element 0 holds the fiscal receipt text. Later elements are extra pages, printed
                // as plain text after the cut.
                String[] str=RenderManager.renderingOperation(DeviceType.ComepayKkm,operation,renderData);
                log.info("Открываю документ");
                int res=api.openCheck(ComepayConst.DOCUMENT_SALE);
                addRes(res);
                if(res!=0){
                    // fixError gets one chance to clear the error, followed by a single reopen.
                    // For example, 74 cancels the open receipt and then retries. If the fix itself
                    // fails, its code becomes res and notifyError is called below.
                    res=fixError(res);
                    if(res==0){
                        log.info("Повторно открываю документ");
                        res=api.openCheck(ComepayConst.DOCUMENT_SALE);
                        addRes(res);
                        if(res!=0){
                            res=fixError(res);
                            addRes(res);
                        }
                    }
                }
                if(res!=0){
                    // notifyError always throws, and the generic catch below absorbs it, so the
                    // rest of the receipt is skipped.
                    notifyError(operation,"openCheck",res);
                }
                // Because '.' does not match a newline, each line is cut into chunks of up to 40
                // characters and empty lines produce no chunk. For example, a 90-character line
                // prints as 40, 40 and 10.
                str[0]=str[0].replace("<br>","\n");
                // The fiscal header is printed in chunks of up to 40 characters
                Matcher m=Pattern.compile(".{1,40}").matcher(str[0]);
                while(m.find()){
                    String prn=m.group(0);
                    // The result is only logged, so a failed header line does not stop the
                    // receipt.
                    res=api.printAttribute(0xff,prn);
                    log.info("Печатаю строку: "+prn+", результат="+res);
                }
                if(operation.getSumResult().getOut().getBasicSum()>0){
                    log.info("Добавляю покупку");
                    // The item price is the out sum plus the commission. For example, 100 out and
                    // 5 commission give an item of 105.
                    res=api.addOperation(ComepayConst.OPERATION_SALE, operation.getService().getName(),
                                operation.getSumResult().getOut().getBasicSum()+operation.getSumResult().getCommission().getBasicSum(),1000,1);
                    addRes(res);
                    if(res!=0){
                        notifyError(operation,"addOperation",res);
                    }
                }
                // Change is recorded as a second sale item.
                if(operation.getSumResult().getChange().getBasicSum()>0){
                    log.info("Карту сдачи");
                    res=api.addOperation(ComepayConst.OPERATION_SALE, "Пополнение кошелька",
                                operation.getSumResult().getChange().getBasicSum(),1000,1);
                    addRes(res);
                    if(res!=0){
                        notifyError(operation,"addOperation",res);
                    }
                }
                log.info("Закрываю чек");
                // The receipt is closed with the cash, cashless and commission sums.
                res=api.closeCheck(operation.getSumResult().getCash().getBasicSum(),
                        operation.getSumResult().getCashLess().getBasicSum(),
                        operation.getSumResult().getCommission().getBasicSum());
                addRes(res);
                if(res!=0){
                    notifyError(operation,"closeCheck",res);
                }
                log.info("Прокручиваю");
                for(int i=0;i<scroll;i++){
                    api.printString("");
                }
                log.info("Отрезаю");
                res=api.cut(ComepayConst.CUT_FULL);
                addRes(res);
                if(str!=null){
                    // Pages from index 1 are printed one by one, each fed, cut and followed by a
                    // 2000 pause, except the last. Blank pages are skipped.
                    for(int i=1;i<str.length;i++){
                        if(!str[i].trim().isEmpty()){
                            String string = str[i].trim();
                            log.info("Печатаю следующий чек: "+string);
                            printer.print(string);
                            printer.scroll(scroll);
                            printer.fullCut();
                            ThreadUtil.sleep(i==str.length-1?0:2000);
                        }
                    }
                }
            } else {
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст:");
                // Rendered for the plain printer, so every page, including index 0, is printed as
                // text.
                String[] str=RenderManager.renderingOperation(DeviceType.ComepayPrinter,operation,renderData);
                if(str!=null){
                    for(int i=0;i<str.length;i++){
                        if(!str[i].trim().isEmpty()){
                            String string = str[i].trim();
                            log.info("Печатаю чек: "+string);
                            printer.print(string);
                            printer.scroll(scroll);
                            printer.fullCut();
                            ThreadUtil.sleep(i==str.length-1?0:2000);
                        }
                    }
                }
            }
        } catch(IOException ex){
            log.error("Ошибка ввода/вывода при печати чека",ex);
            notifyOperationError(operation,null,ex.getMessage());
            throw ex;
        } catch(Exception ex){
            log.error("Не удалось распечатать чек",ex);
        } finally{
            // The print time is logged on every path, including failures.
            log.info("****** Время печати чека: "+(System.currentTimeMillis()-start)+" ms");
        }
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        // A group operation goes through the same path as a single operation.
        print(operation,renderData);
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: "+moneyCollection);
        log.info("Посылаю на печать");
        String[] res=RenderManager.renderingMoneyCollection(DeviceType.ComepayKkm,moneyCollection,renderData);
        if(res!=null&&res.length>0){
            log.info("Всего чеков "+res.length);
            for (int i = 0; i < res.length; i++) {
                // There is a 3000 pause before every page except the first, even when that page
                // turns out blank and is skipped.
                if (i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    printer.print(str);

                    log.info("Прокручиваю строк: "+scroll);
                    printer.scroll(scroll);

                    log.info("Отрезаю");
                    printer.fullCut();
                }
            }
        }
        log.info("Печать завершена");
    }

    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {
        String[] str=RenderManager.renderingCustomData(DeviceType.ComepayKkm,data,renderData);
        log.info("Печатаю текст:");
        // Only the first rendered page is printed. A null array, an empty array or a blank first
        // page logs an error and returns without printing.
        if(str==null||str.length<=0||str[0].trim().isEmpty()){
            log.error("Нечего печатать");
            return;
        }
        printer.print(str[0].trim());
        log.info("Прокручиваю строк: "+scroll);
        printer.scroll(scroll);
        log.info("Отрезаю");
        printer.fullCut();
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus ps=new PrinterStatus();
        Result<ComepayState> state=api.getState();
        if(state.getError()==0){
            ComepayState st=state.getData();
            // Any lock flag, a password lock, a session timeout or full memory marks the printer
            // as in error.
            ps.setError(st.isLockedByPassword()||st.isSessionTimedOut()||st.isMemoryOver()||(st.getLockFlags()!=0));
            // Lock flag 0x20 signals paper end, 0x10 signals the device is offline
            ps.setPaperEnd((st.getLockFlags()&0x20)>0);
            ps.setOnline((st.getLockFlags()&ComepayState.LOCK_PRN_IO)==0);
        }else{
            // When the state cannot be read, only the offline state is set. The other fields keep
            // the defaults of PrinterStatus.
            ps.setOnline(false);
        }
        return ps;
    }

    @Override
    public short nextCheckNumber() {
        // The number is random, from 0 to 15999, and is not read from the device. It always fits
        // in a short.
        Random rnd=new Random();
        return (short)rnd.nextInt(16000);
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
        log.info("Порт: "+api.getPort());

        Result<ComepayType> res=api.getType();
        // Model and firmware are filled in only when the type query returns data.
        if(res.getData()!=null){
            deviceInfo.setModel(res.getData().getDeviceName());
            deviceInfo.setFirmware(res.getData().getSoftwareVersion()+"/"+res.getData().getHardwareVersion());

            log.info("Наименование устройства:          "+res.getData().getDeviceName());
            log.info("Версия программного обеспечения:  "+res.getData().getSoftwareVersion());
            log.info("Версия аппаратного обеспечения:   "+res.getData().getHardwareVersion());
        }
        Result<ComepayState> st=api.getState();
        if(st.getData()!=null){
            log.info("Флаги блокировки:                 "+st.getData().getLockFlags());
            log.info("Продолжительность текущей смены:  "+st.getData().getSessionDuration());
            log.info("Кол-во закрытых смен:             "+st.getData().getUsedSession());
            log.info("ЭКЛЗ близка к заполнению:         "+st.getData().isEklzNearEnd());
            // The info field holds 3000 minus the closed sessions. For example, 120 used sessions
            // give "2880".
            deviceInfo.setInfo(Integer.toString(3000-st.getData().getUsedSession()));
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
     * Only logs the code and its message. It does not act on failures.
     */
    private void addRes(int result){
        log.info("Результат: " + result+", message="+ComepayUtil.getMessage(result));
    }

    /**
     * Code 74, which the log reports as a receipt already open, cancels that receipt. Code 78, a
     * shift past 24 hours, closes a Z-report into memory and forwards its details on success.
     * Every other code is returned unchanged, so the caller treats it as still failing.
     */
    private int fixError(int error) throws IOException {
        log.info("Необходимо исправить ошибку: " + error);
        if(error==74){
            log.info("Чек уже открыт. Аннулирую предыдущий чек");
            int res=api.cancelCheck();
            addRes(res);
            return res;
        }
        if(error==78){
            log.info("Смена превысила 24 часа. Снимаю z-отчет в память");
            int res=api.putReportZToMem();
            if(res==0){
                notifyZReportInfo(api.readZReportInfo());
            }
            addRes(res);
            return res;
        }
        return error;
    }

        /**
         * Reports the error against the operation, then always throws a plain Exception. print
         * depends on its own catch to stop the receipt.
         */
        private void notifyError(Operation op, String procedure, int result) throws Exception {
            notifyOperationError(op,procedure, ComepayUtil.getMessage(result));
            throw new Exception("Не могу распечатать документ,proc="+procedure+",res="+result);
        }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        return false;
    }

    @Override
    public void correctTime() throws IOException, InterruptedException {
    }
}
