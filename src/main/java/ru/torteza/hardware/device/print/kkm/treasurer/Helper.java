/*
 * Runs the end-of-day Z-report on a register through TreasurerApi. processDayReport picks a path
 * from the model and KkmControl settings: close the shift into the report buffer, or print reports
 * to paper via printReportsToPaper, which first sets the presenter through setPresenterParams.
 * waitUntil then polls until the device is back in mode 3, submode 0. Each public flow returns 0,
 * a device code or -1. A TreasurerResultException becomes its error code, while IOException
 * propagates.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.treasurer.msg.TreasurerResultException;
import ru.torteza.hardware.device.print.kkm.treasurer.msg.m;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Набор хелперов
 *
 */
public class Helper {

    private final static Logger log = Logger.getLogger("print");

    /**
     * True for models 41, 45 and 46; processDayReport uses this to choose the buffered path.
     */
    public static boolean isReportBufferSupported(int model) {
        return model == 46 || model == 45 || model == 41;
    }

    /**
     * True for models 37, 38, 41 and 45; this is only consulted after the buffer reports code 103.
     */
    public static boolean isRetractingSupported(int model) {
        return model == 38 || model == 45 || model == 37 || model == 41;
    }

    /**
     * Makes up to 100 attempts, sleeping 50 ms after a state mismatch or 500 ms after an
     * IOException, and rethrows the fifth IOException. With no errors the wait lasts about 100 ×
     * 50 ms = 5 s, and after the last attempt the method returns without error.
     */
    public static void waitUntil(TreasurerApi driver, int mode, int submode) throws IOException {
        int ioCount = 0;
        try {
            for (int i = 0; i < 100; i++) {
                try {
                    TreasurerShortState state = driver.getShortState();
                    if (state.getMode() == mode && state.getSubmode() == submode) {
                        return;
                    }
                    Thread.sleep(50);
                } catch (IOException ex) {
                    ioCount++;

                    if (ioCount == 5) {
                        throw ex;
                    }
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping the interruption, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }

    }

    public static int printReportsToPaper(TreasurerApi driver, int model, BaseKkm _this)
            throws IOException, TreasurerResultException {
        try {
            // This runs first because it leaves the device in programming mode, which the
            // following exitMode then leaves.
            setPresenterParams(driver, model, PresenterParams.OUT_DIRECTION_INSIDE);
            log.info("Выхожу из режима: ");
            m.addResEx(driver.exitMode());

            log.info("Выбираю режим Z-отчетов");
            m.addResEx(driver.selectMode((byte) 3));

            // The info is read before the report is taken, but it is passed on only after the
            // report succeeds.
            ZReportInfo zReportInfo = driver.readZReportInfo();


            log.info("Снимаю Z-отчет из памяти. Одновременно отключаем снятие отчетов в память");
            m.addRes(driver.printReportsFromMemory());

            log.info("Снимаю Z-отчет");
            // A nonzero code is returned at once, with no waiting and no notification.
            int res = driver.reportZ();
            if (res != 0) {
                return res;
            }
            log.info("Жду завершения процесса снятия отчета");
            waitUntil(driver, 3, 0);
            log.info("Z-отчет снят");
            _this.notifyZReportInfo(zReportInfo);
            return 0;
        } catch (TreasurerResultException ex) {
            return ex.getErrorCode();
        }
    }

    /**
     * Reads the first byte of table 2,1,22 and changes it only for models 37 and 41. With the
     * OUT_DIRECTION_INSIDE bit set, bit 0x20 is cleared; otherwise it is set. For example, 0x25
     * read with the inside direction becomes 0x05 and is written back.
     */
    public static int setPresenterParams(TreasurerApi driver, int model, int presenterParams) throws IOException {
        try {
            log.debug("Блок управления презентером, модель: " + model);
            log.debug("Выхожу из режима: ");
            m.addResEx(driver.exitMode());

            log.debug("Выбираю режим программирования");
            m.addResEx(driver.selectMode((byte) 4));

            TreasurerResult<byte[]> data = driver.readTable(2, 1, 22);
            m.addResEx(data);
            byte conrol = data.getData()[0];
            log.debug("Читаю таблицу 2,1,22");
            log.debug("Значение: " + String.format("%02X", conrol));
            boolean needModify = model == 37 || model == 41;

            if (needModify) {
                if ((presenterParams & PresenterParams.OUT_DIRECTION_INSIDE) > 0) {
                    conrol = (byte) (conrol & (~0x20));
                } else {
                    conrol = (byte) (conrol | 0x20);
                }
            }
            log.debug("Новое значение: " + String.format("%02X", conrol));

            // The table is written only when the byte changed, so a 0x05 read with the inside
            // direction causes no write.
            if (data.getData()[0] != conrol) {
                log.debug("Записываю таблицу");
                m.addResEx(driver.writeTable(2, 1, 22, new byte[]{conrol}));
            } else {
                log.debug("Не требуется модификация таблицы");
            }
            return 0;
        } catch (TreasurerResultException ex) {
            return ex.getErrorCode();
        }
    }

    public static int processDayReport(TreasurerApi driver, KkmControl control, BaseKkm _this)
            throws IOException {
        try {
            TreasurerResult<TreasurerType> t = driver.getKkmType();
            // If the model query fails, 41 is assumed, which takes the buffered path and counts
            // retraction as supported.
            int model = 41;
            if (t.getError() == TreasurerResult.OK) {
                model = t.getData().getModel();
            } else {
                log.error("Не удалось запросить модель ККМ: " + m.getMessage(t));
            }

            if (Helper.isReportBufferSupported(model)) {
                log.info("Модель поддерживает буффер Z-отчетов");
                log.info("Закрываю смену в память. Выхожу из режима");
                m.addResEx(driver.exitMode());

                log.info("Ставлю режим снятия Z-отчетов");
                m.addResEx(driver.selectMode((byte) 3));

                // The info is read before the buffer mode and the report change it.
                ZReportInfo zReportInfo = driver.readZReportInfo();

                log.info("Включаю режим формирования отложенных отчетов");
                m.addResEx(driver.putReportsToMemory());

                log.info("Снимаю Z отчет в память");
                int res = driver.reportZ();

                // 103 - буфер Z-отчетов переполнен
                if (res == 103) {
                    log.info("Буффер отчетов переполнен");
                    if (Helper.isRetractingSupported(model)) {
                        log.info("Ретрактор поддерживается");
                        if (control.isPrintZreportWhileBufferIsFull()) {
                            log.info("Настройка позволяет печатать отчеты на бумагу");
                            return printReportsToPaper(driver, model, _this);
                        }
                        log.info("Настройка не позволяет печатать отчеты на бумагу");
                        return res;
                    }
                    log.info("Ретрактор не поддерживается. Возвращаю ошибку");
                    return res;
                }
                if (res == 0) {

                    // The device must return to mode 3, submode 0 before the report info is handed
                    // to the caller's KKM.
                    Helper.waitUntil(driver, 3, 0);
                    _this.notifyZReportInfo(zReportInfo);
                    return 0;
                }
                return res;

            } else {
                log.info("Модель не поддерживает буффер отчетов");
                if (control.isPrintZreportWhileBufferIsNotSupported()) {
                    log.info("Настройка позволяет печатать отчеты на бумагу");
                    return printReportsToPaper(driver, model, _this);
                }
                log.info("Настройка не позволяет печатать отчеты на бумагу");
                // -1 means the settings forbid printing on paper for a model without a report
                // buffer.
                return -1;
            }

        } catch (TreasurerResultException ex) {
            return ex.getErrorCode();
        }
    }

}
