/*
 * Forwards every card-module session event to the listener held when the event arrives, so the
 * handler can be swapped through setListener without re-registering the proxy. Each method copies
 * the volatile field to a local once, then calls it if it is non-null. With no listener, onEvent
 * and onBalance still run their callback through ModuleHelper.invoke, so the flow that passed the
 * callback goes on. The other events are dropped, and their reply listeners (SelectItemListener,
 * InputFormListener, CashRequireListener, DialogListener) are never called.
 */
package ru.torteza.module.card.proxy;

import java.util.Map;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.DialogListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.module.ModuleHelper;

/**
 * Передает события сессии модуля карт слушателю, заданному на момент события. Без слушателя
 * события отбрасываются, колбэк события вызывается.
 */
public class CardModuleEventsProxy implements UserInterfaceEventListener {

    /**
     * Read once per call by every forwarding method; null is a normal state meaning no receiver is
     * attached.
     */
    private volatile UserInterfaceEventListener listener;

    public void setListener(UserInterfaceEventListener listener) {
        this.listener = listener;
    }

    public UserInterfaceEventListener getListener() {
        return listener;
    }

    @Override
    public void onEvent(UserInterfaceEvent event, Runnable callback) {
        // Copying to a local keeps the check and the call on the same listener even if setListener
        // runs in between.
        UserInterfaceEventListener current = listener;
        if (current != null) {
            current.onEvent(event, callback);
        } else {
            // Without a receiver the callback is still run here, so whatever follows it is not
            // held back by the missing listener.
            ModuleHelper.invoke(callback);
        }
    }

    @Override
    public void onPinEdit(String pin) {
        UserInterfaceEventListener current = listener;
        if (current != null) {
            current.onPinEdit(pin);
        }
    }

    @Override
    public void onSelectItem(String id, Map<String, Object> items, SelectItemListener l) {
        // With no listener the SelectItemListener l gets no answer at all, unlike the Runnable
        // callbacks of onEvent and onBalance.
        UserInterfaceEventListener current = listener;
        if (current != null) {
            current.onSelectItem(id, items, l);
        }
    }

    @Override
    public void onInputForm(String form, Map<String, String> data, InputFormListener l) {
        UserInterfaceEventListener current = listener;
        if (current != null) {
            current.onInputForm(form, data, l);
        }
    }

    @Override
    public void onCashRequire(boolean isEmitent, AccountInfo accountInfo, CashRequireListener l) {
        UserInterfaceEventListener current = listener;
        if (current != null) {
            current.onCashRequire(isEmitent, accountInfo, l);
        }
    }

    @Override
    public void onBalance(OperationBalanceResult result, CardInfo cardInfo, Runnable callback) {
        // Same fallback as onEvent: the balance is not shown anywhere, but the callback still
        // runs.
        UserInterfaceEventListener current = listener;
        if (current != null) {
            current.onBalance(result, cardInfo, callback);
        } else {
            ModuleHelper.invoke(callback);
        }
    }

    @Override
    public void onDialog(String title, String text, Map<String, Object> data, DialogListener l) {
        UserInterfaceEventListener current = listener;
        if (current != null) {
            current.onDialog(title, text, data, l);
        }
    }
}
