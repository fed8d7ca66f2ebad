/*
 * Extends ShtrihKkm by switching the device table entry 1,1,36 through api.writeTable. init sets
 * the entry to 1 after the base init. closeReportZToMem sets it to 0, takes a Z report, waits a
 * minute, and restores 1 in a finally block.
 */
package ru.torteza.hardware.device.print.kkm.shtrih;

import java.io.IOException;

import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.proto.shtihm.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class ShtrihFrkKkm extends ShtrihKkm {

    public ShtrihFrkKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(port, options, control);
    }

    @Override
    public void init() throws IOException {
        super.init();
        log.info("Модифицию запись таблицы 1,1,36->1");
        int res = api.writeTable(1, 1, 36, new byte[]{1});
        m.addRes(res);
    }
    
    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Печатают чек на вторую ленту");
        log.info("Модифицию запись таблицы 1,1,36->0");
        try {
            int res = api.writeTable(1, 1, 36, new byte[]{0});
            m.addRes(res);
            // If writing 0 fails, that code is returned and no report is taken, though the finally
            // block still writes 1.
            if(res!= 0){
                return new ReportResult(res, res != 0, m.get(res));
            }
            log.info("Снимаю z-отчет");
            int resZ = api.reportZ();
            m.addRes(resZ);
            // The entry stays at 0 for this full 60000 ms pause, because the restore runs only
            // after it.
            ThreadUtil.sleep(60000);
            return new ReportResult(resZ, resZ != 0, m.get(resZ));
        } finally {
            log.info("Модифицию запись таблицы 1,1,36->1");
            // This code is only passed to m.addRes and does not change the returned result; an
            // IOException thrown here replaces it.
            int res = api.writeTable(1, 1, 36, new byte[]{1});
            m.addRes(res);
        }
    }
    
    
}
