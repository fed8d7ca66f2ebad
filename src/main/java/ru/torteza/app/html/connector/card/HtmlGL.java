package ru.torteza.app.html.connector.card;

import org.apache.log4j.Logger;

import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.DataProvider;
import ru.torteza.module.card.DataProviderAdapter;

/**
 * Класс для работы со слушателем пользовательских событий.
 *
 * @see ru.torteza.cards.v2.module.UserInterfaceEventListener
 */
public abstract class HtmlGL implements UserInterfaceEventListener {

    /**
     * Listener for card module events that forwards numbered events to the notifier. Subclasses
     * decide what happens when the session closes.
     */
    private Logger log;
    private InterfaceNotifier notifier;
    private DataProvider dataProvider;

    /**
     * Создаёт объект класса HtmlGL (упрощённый вариант)
     *
     * @param log логгер
     * @param notifier интерфейс для уведомлений Web интерфейса
     * @see HtmlGL#log
     * @see HtmlGL#notifier
     * @see HtmlGL#HtmlGL(Logger l, InterfaceNotifier n, DataProvider d)
     */
    public HtmlGL(Logger log, InterfaceNotifier notifier) {
        this(log, notifier, null);
    }

    /**
     * Создаёт объект класса HtmlGL
     *
     * @param log интерфейс для работы с логгером
     * @param notifier интерфейс для уведомлений Web интерфейса
     * @param dataProvider поставщик данных
     * @see HtmlGL#log
     * @see HtmlGL#notifier
     * @see HtmlGL#dataProvider
     */
    public HtmlGL(Logger log, InterfaceNotifier notifier, DataProvider dataProvider) {
        // Only notifier is checked. A null log fails later, in onEvent and onPinEdit.
        if (notifier == null) {
            throw new IllegalArgumentException("InterfaceNotifier не может быть null");
        }
        this.log = log;
        this.notifier = notifier;
        this.dataProvider = dataProvider;
        // A null provider is replaced with DataProviderAdapter, so the field is never null after
        // construction.
        if (this.dataProvider == null) {
            this.dataProvider = new DataProviderAdapter();
        }
    }

    /**
     * Обработчик пользовательских событий. Лог в зависимости от события.
     * 1. Логгирование
     * 2. Запуск задачи {@code Runnable}
     *
     * @param event событие для обработки
     * @see UserInterfaceEvent
     * @param callback {@code Runnable} задача, в формате Runnable
     */
    @Override
    public void onEvent(UserInterfaceEvent event, Runnable callback) {
        // A null event fails in the switch below. Every event refreshes UserAction, and most cases
        // refresh it again.
        log.info("Event: " + event);
        UserAction.getInstance().update();
        // Event codes sent to the notifier: card require 4, either PIN try-left 5, PIN require 7,
        // online request 8, take card 9. Any value without a case ends the switch without running
        // callback.
        switch (event) {
            case CARD_REQUIRE:
                UserAction.getInstance().update();
                log.info(">>>onCardRequire");
                notifier.onCMEvent(4, null);
                ModuleHelper.invoke(callback);
                break;
            case CARD_INSERT_TRY:
                UserAction.getInstance().update();
                log.info("Card insert try");
                ModuleHelper.invoke(callback);
                break;
            case PIN_TRY_LEFT_1:
                UserAction.getInstance().update();
                log.info("pin-try-left1");
                notifier.onCMEvent(5, null);
                ModuleHelper.invoke(callback);
                break;
            case PIN_TRY_LEFT_2:
                UserAction.getInstance().update();
                log.info("pin-try-left2");
                notifier.onCMEvent(5, null);
                ModuleHelper.invoke(callback);
                break;
            case PIN_REQUIRE:
                UserAction.getInstance().update();
                log.info(">>>onPinRequire");
                notifier.onCMEvent(7, null);
                ModuleHelper.invoke(callback);
                break;
            case ONLINE_REQUEST:
                UserAction.getInstance().update();
                log.info(">>>onStartNetworkRequest");
                notifier.onCMEvent(8, null);
                ModuleHelper.invoke(callback);
                break;
            case TAKE_CARD:
                log.info(">>>onTakeCard");
                UserAction.getInstance().update();
                notifier.onCMEvent(9, null);
                ModuleHelper.invoke(callback);
                break;
            case CARD_CAPTURED_BY_HOST:
                unusedEvent("CARD_CAPTURED_BY_HOST", callback);
                break;
            case CARD_CAPTURED_BY_TIMEOUT:
                unusedEvent("CARD_CAPTURED_BY_TIMEOUT", callback);
                break;
            case CARD_CAPTURE_FAIL:
                unusedEvent("CARD_CAPTURE_FAIL", callback);
                break;
            case CARD_RETURNED:
                unusedEvent("CARD_RETURNED", callback);
                break;
            // _onClosed runs before the callback, so a pending intent is processed first.
            case SESSION_CLOSED:
                UserAction.getInstance().update();
                log.info("SESSION_CLOSED");
                _onClosed();
                ModuleHelper.invoke(callback);
                break;
        }
    }

    /**
     * Передаёт изменение пин-кода в интерфейс
     *
     * @param pin пин кода
     */
    @Override
    public void onPinEdit(String pin) {
        // Only the event name is logged, never the pin value.
        log.info("PinEdit");
        notifier.onPinEdit(pin);
    }

// <editor-fold defaultstate="collapsed" desc="Приватный метод может использоваться при неизвестных событиях">
    /**
     * Обрабатывает неиспользуемые {@link HtmlGL#onEvent(UserInterfaceEvent, Runnable)} события
     * 1. Обновляет {@link ru.torteza.gui.useraction.UserAction}
     * 2. Запускает задачу {@link ru.torteza.module.ModuleHelper#invoke(Runnable)}
     *
     * @param event название неизвестного события
     * @param callback задача
     */
    private void unusedEvent(String event, Runnable callback) {
        // These events send nothing to the notifier. They only refresh UserAction and run the
        // callback.
        UserAction.getInstance().update();
        log.info("unusedEvent: " + event);
        ModuleHelper.invoke(callback);
    }
// </editor-fold>

    public abstract void _onClosed();
}
