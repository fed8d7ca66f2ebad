/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the kiosk side of a session: events and the questions the module asks.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;

public interface UserInterfaceEventListener {

    /**
     * @param callback вызывается, когда событие отработано интерфейсом
     */
    void onEvent(UserInterfaceEvent event, Runnable callback);

    /**
     * @param pin маска введенного ПИН ("*" за каждую цифру)
     */
    void onPinEdit(String pin);

    void onSelectItem(String id, Map<String, Object> items, SelectItemListener listener);

    void onInputForm(String form, Map<String, String> data, InputFormListener listener);

    /**
     * Модуль просит сумму операции.
     */
    void onCashRequire(boolean isEmitent, AccountInfo accountInfo, CashRequireListener listener);

    void onBalance(OperationBalanceResult result, CardInfo cardInfo, Runnable callback);

    void onDialog(String title, String text, Map<String, Object> data, DialogListener listener);
}
