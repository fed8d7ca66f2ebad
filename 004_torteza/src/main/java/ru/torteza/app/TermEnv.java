package ru.torteza.app;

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

    private TermEnv() {
    }

    public static synchronized TortezaPos getPos() {
        if (pos == null) {
            pos = new TortezaPos();
        }
        return pos;
    }

    /**
     * @return фискальный контроллер; в этой версии программы его нет (ККМ работает через очередь
     *         печати), поэтому null
     */
    public static FiscalController getFiscalController() {
        return null;
    }
}
