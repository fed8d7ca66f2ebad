/*
 * Static routines that close the fiscal day by taking a Z-report on Atol cash registers, and that
 * adjust the presenter before paper reports. processDayReport reads the model; for buffered models
 * it takes the Z-report into memory. It falls back to printReportsToPaper for models without a
 * buffer, and on buffer overflow when retracting is supported, each only if KkmControl allows it.
 * printReportsToPaper sets the presenter, enters mode 3, prints the buffered reports and the
 * Z-report, then polls with waitUntil. Results come back as int codes, with 0 meaning success.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.atol.msg.AtolResultException;
import ru.torteza.hardware.device.print.kkm.atol.msg.m;
import ru.torteza.srv.connector.ZReportInfo;

public class Helper {

    private static final Logger log = Logger.getLogger("print");

    public static boolean isReportBufferSupported(int model) {
        return (model == 46)
                || (model == 45)
                || (model == 41);
    }

    public static boolean isRetractingSupported(int model) {
        return model == 38
                || model == 45
                || model == 37
                || model == 41;
    }

    /**
     * Polls the short state up to 100 times, 50 ms apart (about 5 s plus query time), and returns
     * as soon as the mode and submode match. It also returns normally if they never match. Each
     * IOException uses up one try and adds a 500 ms pause, and the fifth one is rethrown.
     */
    public static void waitUntil(AtolApi api, int state, int substate) throws IOException {
        int ioCount = 0;
        try {
            for (int i = 0; i < 100; i++) {
                try {
                    AtolShortState als = api.getShortState();
                    if ((als.getMode() == state) && (als.getSubmode() == substate)) {
                        return;
                    }
                    Thread.sleep(50);
                } catch (IOException ex) {
                    if (++ioCount == 5) {
                        throw ex;
                    }
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException ex) { // приведение к IOException
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    public static int printReportsToPaper(AtolApi api, int type, BaseKkm baseKkm) throws IOException, AtolResultException {
        int res;
        try {
            setPresenterParams(api, type, PresenterParams.OUT_DIRECTION_INSIDE);
            log.info("Выхожу из режима: ");
            m.addResEx(api.exitMode());
            log.info("Выбираю режим Z-отчетов");
            m.addResEx(api.selectMode((byte) 3));
            // The Z-report details are read before the report is taken, and are passed to baseKkm
            // only after the report succeeds.
            ZReportInfo zReport = api.readZReportInfo();
            log.info("Снимаю Z-отчет из памяти. Одновременно отключаем снятие отчетов в память");
            m.addRes(api.printReportsFromMemory());
            log.info("Снимаю Z-отчет");
            res = api.reportZ();
            if (res == 0) {
                log.info("Жду завершения процесса снятия отчета");
                // baseKkm is notified only after the device is back in mode 3, submode 0, or after
                // waitUntil stops polling.
                waitUntil(api, 3, 0);
                log.info("Z-отчет снят");
                baseKkm.notifyZReportInfo(zReport);
                return 0;
            } else {
                return res;
            }
        } catch (AtolResultException ex) {
            // Any step that fails through AtolResultException gives its error code as the return
            // value instead of propagating.
            return ex.getErrorCode();
        }
    }

    /**
     * Параметы презентера: флаг выходной лоток и т.п.
     */
    public static int setPresenterParams(AtolApi api, int type, int params) throws IOException{
        try {
            byte conrol;
            log.debug("Блок управления презентером, модель: " + type);
            log.debug("Выхожу из режима: ");
            m.addResEx(api.exitMode());
            log.debug("Выбираю режим программирования");
            // This leaves the device in mode 4, which is why printReportsToPaper exits the mode
            // and selects mode 3 right after calling this method.
            m.addResEx(api.selectMode((byte) 4));
            AtolResult<byte[]> data = api.readTable(2, 1, 22);
            m.addResEx(data);
            // Only the first byte of table 2, row 1, field 22 is used.
            conrol = data.getData()[0];
            log.debug("Читаю таблицу 2,1,22");
            log.debug("Значение: " + String.format("%02X", conrol));
            // Bit 0x20 is changed only for models 37 and 41. For any other model the byte stays
            // the same, so nothing is written.
            boolean isFFD = (type == 37) | (type == 41);
            if (isFFD) {
                // Bit 0x20 is cleared for the inside direction and set otherwise. For example,
                // 0x3F becomes 0x1F with OUT_DIRECTION_INSIDE, and 0x1F becomes 0x3F without it.
                if ((params& PresenterParams.OUT_DIRECTION_INSIDE) > 0) {
                    conrol = (byte) (conrol & 0xDF); //  1101 1111
                } else {
                    conrol = (byte) (conrol | 0x20);
                }
            }
            log.debug("Новое значение: " + String.format("%02X", conrol));
            // The table is written only when the bit actually changed.
            if (data.getData()[0] != conrol) {
                log.debug("Записываю таблицу");
                m.addResEx(api.writeTable(2, 1, 22, new byte[]{conrol}));
            } else {
                log.debug("Не требуется модификация таблицы");
            }
            return 0;
        } catch (AtolResultException ex) {
            return ex.getErrorCode();
        }
    }

    public static int processDayReport(AtolApi api, KkmControl control, BaseKkm baseKkm) throws IOException {
        try {
            ZReportInfo zReport;
            int res;
            AtolResult<AtolType> type = api.getKkmType();
            // If the type query fails, model 41 is assumed, and that model counts as having both a
            // report buffer and retracting.
            int model = 41; // value by default
            if (type.getError() == AtolResult.OK) {
                model = type.getData().getModel();
            } else {
                log.error("Не удалось запросить модель ККМ: " + m.getMessage(type));
            }
            if (isReportBufferSupported(model)) {
                log.info("Модель поддерживает буффер Z-отчетов");
                log.info("Закрываю смену в память. Выхожу из режима");
                m.addResEx(api.exitMode());
                log.info("Ставлю режим снятия Z-отчетов");
                m.addResEx(api.selectMode((byte) 3));
                zReport = api.readZReportInfo();
                log.info("Включаю режим формирования отложенных отчетов");
                m.addResEx(api.putReportsToMemory());
                log.info("Снимаю Z отчет в память");
                res = api.reportZ();

                // Code 103 is handled as a full report buffer. Printing to paper then needs both
                // retracting support and permission, so model 46, which is buffered but not
                // retracting, returns 103 here.
                if (res == 103) { // отчеты переполнены
                    log.info("Буффер отчетов переполнен");
                    if (isRetractingSupported(model)) {
                        log.info("Ретрактор поддерживается");
                        if (control.isPrintZreportWhileBufferIsFull()) {
                            log.info("Настройка позволяет печатать отчеты на бумагу");
                            return printReportsToPaper(api, model, baseKkm);
                        } else {
                            log.info("Настройка не позволяет печатать отчеты на бумагу");
                            return res;
                        }

                    } else {
                        log.info("Ретрактор не поддерживается. Возвращаю ошибку");
                        return res;
                    }
                } else if (res == 0) {
                    waitUntil(api, 3, 0);
                    baseKkm.notifyZReportInfo(zReport);
                    return 0;
                } else { // ошибка
                    return res;
                }
            } else { // Модель не поддерживает сохранение отчетов в память
                log.info("Модель не поддерживает буффер отчетов");
                if (control.isPrintZreportWhileBufferIsNotSupported()) {
                    log.info("Настройка позволяет печатать отчеты на бумагу");
                    return printReportsToPaper(api, model, baseKkm);
                } else {
                    log.info("Настройка не позволяет печатать отчеты на бумагу");
                    // -1 signals that printing to paper was not allowed for a model without a
                    // report buffer.
                    return -1;
                }
            }
        } catch (AtolResultException ex) {
            return ex.getErrorCode();
        }

    }
}
