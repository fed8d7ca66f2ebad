package ru.torteza.app;

import java.util.Collections;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.pos.TortezaPos;

/**
 * Окружение терминала для оплаты через POS-терминал: POS-терминал и фискальный контроллер для
 * регистрации внесения.
 */
public class TermEnv {

    /**
     * Фискальный контроллер: регистрация внесения наличных (сумма в копейках x 100).
     */
    public interface FiscalController {

        void registerCashIn(long sum);
    }

    private static TortezaPos pos;
    private static PrinterQueue printerQueue;

    private TermEnv() {
    }

    public static synchronized TortezaPos getPos() {
        if (pos == null) {
            pos = new TortezaPos();
        }
        return pos;
    }

    /**
     * Очередь печати принтера терминала (задает приложение при старте).
     */
    public static void setPrinterQueue(PrinterQueue queue) {
        printerQueue = queue;
    }

    /**
     * @return фискальный контроллер над очередью фискального принтера терминала: внесение
     *         печатается на ККМ документом по шаблону "cash-in" (сумма - $custom.customData.sum);
     *         без ККМ null
     */
    public static FiscalController getFiscalController() {
        final PrinterQueue queue = printerQueue;
        if (queue == null || queue.getPrinterType() != PrinterType.Kkm) {
            return null;
        }
        return new FiscalController() {
            public void registerCashIn(long sum) {
                CustomData doc = new CustomData();
                doc.setTemplate("cash-in");
                doc.setCustomData(Collections.<String, Object>singletonMap("sum", new Sum((int) (sum / 100))));
                queue.printCustomDocument(doc);
            }
        };
    }
}
