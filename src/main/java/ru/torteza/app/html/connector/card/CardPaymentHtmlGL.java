package ru.torteza.app.html.connector.card;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.DialogListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.intent.Intent;

/**
 * Класс для работы со слушателем пользовательских событий в платежах по карте.
 *
 * @see HtmlGL
 */
public class CardPaymentHtmlGL extends HtmlGL {

    /**
     * Интент для коннектора.
     */
    private Intent intent;

    /**
     * Инициализирует объект класса CardPaymentHtmlGL, и передаёт ему в качестве параметров интерфейс для уведомления и логгер.
     *
     * @param log логгер
     * @param notifier интерфейс для уведомлений
     */
    public CardPaymentHtmlGL(Logger log, InterfaceNotifier notifier) {
        super(log, notifier);
    }

    /**
     * Устанавливает интент, который выполняется при закрытии сессии.
     * 
     * @param intent интент для коннектора
     * @see #intent
     * @see Intent#process() 
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * The pending intent is called from the SESSION_CLOSED event. It runs at most once per
     * setIntent, because the field is cleared afterwards. If process() throws, the field is not
     * cleared.
     */
    @Override
    public synchronized void _onClosed() {
        Intent pending = intent;
        if (pending != null) {
            pending.process();
        }
        intent = null;
    }

    /**
     * Метод-заглушка. Не использует параметры в данной реализации.
     * 
     * @param string имя
     * @param map элементы для выбора
     * @param sil слушатель выбора элемента
     */
    @Override
    public void onSelectItem(String string, Map<String, Object> map, SelectItemListener sil) {
        // These callbacks always throw. A card module flow that needs item selection, input forms,
        // cash, balance or dialogs fails here, and the passed listener is never called.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Метод-заглушка. Не использует параметры в данной реализации.
     * 
     * @param string имя
     * @param map атрибуты
     * @param sil слушатель
     */
    @Override
    public void onInputForm(String string, Map<String, String> map, InputFormListener sil) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Метод-заглушка. Не использует параметры в данной реализации.
     */
    @Override
    public void onCashRequire(boolean bln, AccountInfo ai, CashRequireListener callback) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Метод-заглушка. Не использует параметры в данной реализации.
     * 
     * @param obr значения результатов операции с балансом счёта
     * @param ci информация по карте
     * @param r исполняемая задача
     */
    @Override
    public void onBalance(OperationBalanceResult obr, CardInfo ci, Runnable r) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Метод-заглушка. Не использует параметры в данной реализации.
     * 
     * @param string имя
     * @param map атрибуты
     * @param dl слушатель диалога
     */
    @Override
    public void onDialog(String string, String string1, Map<String, Object> map, DialogListener dl) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
