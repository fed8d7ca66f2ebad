/*
 * Extends ShtrihKkm so that table cell 1,1,36 holds 1 in normal operation and 0 only while a
 * Z-report is taken into memory.
 */
package ru.torteza.hardware.device.print.kkm.payonline;

import java.io.IOException;

import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihKkm;
import ru.torteza.hardware.proto.shtihm.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class ShtrihFrkKkm extends ShtrihKkm{

    public ShtrihFrkKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(port, options, control);
    }

    @Override
    public void init() throws IOException {
        super.init();
        log.info("Модификацию запись таблицы 1,1,36->1");
        int res = api.writeTable(1,1,36,new byte[]{1});
        m.addRes(res);
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Печатают чек на вторую ленту");
        log.info("Модификацию запись таблицы 1,1,36->0");
        try{
            int res = api.writeTable(1,1,36,new byte[]{0});
            m.addRes(res);
            // If switching the cell to 0 fails, the Z-report is skipped and that error code is
            // returned, while the finally block still writes 1.
            if(res!=0){
                return new ReportResult(res,res!=0,m.get(res));
            }

            log.info("Снимаю z-отчет");
            int resZ = api.reportZ();
            m.addRes(resZ);
            // give the device time to finish the Z-report
            ThreadUtil.sleep(60000);
            return new ReportResult(resZ,resZ!=0,m.get(resZ));
        }finally {
            // restore table 1,1,36 to 1
            log.info("Модификацию запись таблицы 1,1,36->1");
            // Runs after either return or an exception, so the cell goes back to 1; the result of
            // this write is not returned to the caller.
            int res = api.writeTable(1,1,36,new byte[]{1});
            m.addRes(res);
        }
    }
}
