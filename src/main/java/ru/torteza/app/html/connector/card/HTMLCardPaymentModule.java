package ru.torteza.app.html.connector.card;

import i18n.B;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.operation.CashlessData;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Класс, представляющий модуль обслуживания платежа по карте
 */
public class HTMLCardPaymentModule {
    /**
     * Интерфейс для работы с платежными картами
     *
     * @see ru.torteza.cards.v2.module.CardModule
     */
    private CardModule cm;

    /**
     * Слушатель пользовательских событий при работе с {@link ru.torteza.cards.v2.module.CardModule}ем
     *
     * @see ru.torteza.cards.v2.module.UserInterfaceEventListener
     */
    private CardPaymentHtmlGL guiListener;

    /**
     * Флаг, указывающий на то, запущена ли операция работы с карточным модулем
     */
    private volatile boolean invokeOperation;

    /**
     * Входящая сумма
     *
     * @see ru.torteza.cash.Sum
     */
    private Sum sumIncome;

    /**
     * Исходящая сумма
     *
     * @see ru.torteza.cash.Sum
     */
    private Sum sumOutcome;

    /**
     * Интерфейс, предназначеный для уведомлений
     *
     * @see ru.torteza.app.html.connector.InterfaceNotifier
     */
    private InterfaceNotifier notifier;

    /**
     * Логгер
     *
     * @see org.apache.log4j.Logger
     */
    private Logger log;

    // <editor-fold defaultstate="collapsed" desc="Конструктор">
    /**
     * Создаёт модуль обслуживания платежа по карте
     *
     * @param log логгер.
     * @param notifier нотификатор для HTML Gui.
     * @see ru.torteza.module.card.CardModuleStore
     */
    public HTMLCardPaymentModule(Logger log, InterfaceNotifier notifier) {
        this.log = log;
        this.notifier = notifier;
        // The returned flag is discarded.
        CardModuleStore.getInstance().isInit();

    }
    // </editor-fold>

    /**
     * Проверяет модуль {@link ru.torteza.cards.v2.module.CardModule}.
     *
     * @return true, если модуль {@link ru.torteza.cards.v2.module.CardModule} инициализирован
     */
    public boolean isInit() {
        return CardModuleStore.getInstance().isInit();
    }

    /**
     * Проверяет, что модуль {@link ru.torteza.cards.v2.module.CardModule} готов к исполнению.
     *
     * @return true, если модуль {@link ru.torteza.cards.v2.module.CardModule} готов
     */
    public boolean isReady() {
        return CardModuleStore.getInstance().isReady();
    }

    /**
     * Проверяет, является ли подключенное устройство только картоприёмником.
     *
     * @return {@code true} если устройство является только картоприёмником
     */
    public boolean isCardReaderOnly() {
        return CardModuleStore.getInstance().isCardReaderOnly();
    }

    // <editor-fold defaultstate="collapsed" desc="Методы">
    /**
     * Создаёт новый объект класса CardPaymentHtmlGL
     *
     * @see HTMLCardPaymentModule#guiListener
     * @see CardPaymentHtmlGL#CardPaymentHtmlGL(Logger, InterfaceNotifier) 
     */
    public void setNewCardPaymentHtmlGL() {
        // A fresh listener drops any intent set on the previous one. Call this before openSession,
        // or openSession passes a null listener.
        guiListener = new CardPaymentHtmlGL(log, notifier);
    }

    /**
     * Устанавливает новый интент
     * 
     * @param intent интент. Новый интент
     * 
     * @see HTMLCardPaymentModule#guiListener
     * @see ru.torteza.intent.Intent
     */
    public void setIntent(Intent intent) {
        // Before setNewCardPaymentHtmlGL, the intent is dropped without notice.
        if (guiListener != null) {
            guiListener.setIntent(intent);
        }
    }

    /**
     * Передаёт в модуль {@link ru.torteza.cards.v2.module.CardModule} данные о точке
     *
     * @param p Point. Данные о Point
     * @see ru.torteza.reference.point.Point
     * @see ru.torteza.module.card.CardModuleStore
     */
    public void setPoint(Point p) {
        CardModuleStore.getInstance().setReference(p);
    }

    /**
     * Открывает сессию работы с платежными картами
     *
     * @see HTMLCardPaymentModule#cm
     * @see ru.torteza.module.card.CardModuleStore
     */
    public void openSession() {
        // An already open session is reused, with its event listener switched to the current
        // guiListener. Only when none is open is a new session opened.
        cm = CardModuleStore.getInstance().getCurrentSession();
        if (cm != null) {
            CardModuleStore.getInstance().setUserEventInterfaceListener(guiListener);
        } else {
            cm = CardModuleStore.getInstance().openSession(guiListener);
        }
    }

    /**
     * Возвращает {@code CardModule}
     *
     * @return зачение поля {@code cm}
     */
    public CardModule getCm() {
        return cm;
    }
    
    /**
     * Присваивает переменной {@code cm} переданное значение типа {@code CardModule}
     *
     * @param cm присовится переменной {@code cm}
     */
    public void setCm(CardModule cm) {
        this.cm = cm;
    }

    /**
     * Отменяет текущую сессию работы с платежными картами
     *
     * @param reversSave параметр, передаваемый при закрытии сессии
     */
    public void cancelSession(boolean reversSave) {
        // invokeOperation decides between cancelling the running operation and closing the
        // session. cm is cleared either way.
        CardModuleHelper.cancelSession(cm, reversSave, invokeOperation);
        setCm(null);
    }

    /**
     * Проверяет, нужен ли реверс.
     *
     * @return {@code true}, если нужен реверс
     */
    public boolean isNeedReverse() {
        return CardModuleStore.getInstance().isNeedReverse();
    }

    /**
     * Формирует новый объект класса FinanceOperation для работы с финансовой операцией
     *
     * @return new FinanceOperation. Новый объект финансовой операции
     * @see ru.torteza.cards.v2.connector.model.FinanceOperation
     */
    public FinanceOperation createFinanceOperation() {
        Pack pack = Session.getInstance().getCorrectPack();

        // sumIncome and sumOutcome must be set first. The third argument is their difference; for
        // example, 1000 and 950 give 50. When "merchant-id" is absent, the "vendor" property is
        // used instead.
        return new FinanceOperation(
                StoreHelper.convertDep(PackUtility.getData(pack)),
                sumIncome.getBasicSum(),
                sumIncome.sub(sumOutcome).getBasicSum(),
                null,
                getProperty("mcc"),
                getProperty("merchant-id") == null ? getProperty("vendor") : getProperty("merchant-id"));
    }

    /**
     * Получает оплату по платёжной карте
     *
     * @param operation финансовая операция
     * @param clientInterface интерфейс клиента
     * @param connectorListener коннсектор
     * @param service DTO услуги
     * @see ConnectorListener
     */
    public void purchase(FinanceOperation operation, ClientInterface clientInterface, ConnectorListener connectorListener, ru.torteza.reference.service.Service service) {
        // Requires openSession first, since cm is null otherwise. The outcome goes to
        // LocalPurchaseListener, which closes the session itself.
        cm.purchase(operation, new LocalPurchaseListener(clientInterface, connectorListener, service));
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Сеттры">  
    /**
     * Присваивает переменной {@code sumIncome} переданную переменную {@code sumIncome} типа {@code Sum}
     *
     * @param sumIncome перменная, которая присваивается переменной {@code sumIncome}
     */
    public void setSumIncome(Sum sumIncome) {
        this.sumIncome = sumIncome;
    }

    /**
     * Присваивает переменной {@code sumOutcome} переданную переменную {@code sumOutcome} типа {@code Sum}
     *
     * @param sumOutcome перменная, которая присваивается переменной {@code sumOutcome}
     */
    public void setSumOutcome(Sum sumOutcome) {
        this.sumOutcome = sumOutcome;
    }

    /**
     * Присваивает переменной {@code invokeOperation} переданную переменную {@code invokeOperation} типа boolean
     *
     * @param invokeOperation перменная, которая присваивается переменной {@code invokeOperation}
     */
    public void setInvokeOperation(boolean invokeOperation) {
        this.invokeOperation = invokeOperation;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Приватные методы">
    /**
     * Возвращает запрошенные данные о услуге
     *
     * @param key ключ (имя запрошенного значения)
     * @return данные о услуге, которые были получены по ключу {@code key}
     * @see ru.torteza.reference.service.Service#getProperties()
     */
    private String getProperty(String key) {
        // Reads the service of the current pack at call time, not the service passed to purchase.
        // A non-String property value fails the cast.
        return Session.getInstance().getCorrectPack().getService().getProperties().get(key);
    }
    // </editor-fold>

    /**
     * Приватный класс для работы со слушателем при методе purchase интерфейса CardModule
     *
     * @see LocalPurchaseListener#LocalPurchaseListener
     */
    private class LocalPurchaseListener implements CardModuleResultListener<OperationPurchaseResult> {
        private final ClientInterface clientInterface;
        private final ConnectorListener connectorListener;
        private Service service;

        /**
         * Создаёт объект класса LocalPurchaseListener
         *
         * @param clientInterface Клиентский интерфейс
         * @param connectorListener Слушатель коннектора
         * @param service DTO услуги
         * @see ClientInterface
         * @see ConnectorListener
         */
        public LocalPurchaseListener(ClientInterface clientInterface, ConnectorListener connectorListener, Service service) {
            this.clientInterface = clientInterface;
            this.connectorListener = connectorListener;
            this.service = service;
        }

        /**
         * Отправка сообщений, согласно возникших ошибок при работе с платёжной картой
         *
         * @param err тип ошибки. {@code CardModuleError.ERROR_USER_CANCEL}, {@code CardModuleError.ERROR_*}
         * @param message сообщение об ошибке
         * @see CardModuleError
         * @see CardInfo
         */
        @Override
        public void onError(CardModuleError err, String message, CardInfo cardInfo) {
            // Cleared first, so a later cancelSession closes the session instead of trying to
            // cancel an operation.
            setInvokeOperation(false);
            log.info(">>>onError " + err + ", " + message);
            UserAction.getInstance().update();
            clientInterface.sendEvent(new Event(EventType.Warning, "CardPaymentError(initiator=" + message + ")"));
            // User cancel sends event 1, closes the session with false, starts the reverse task
            // and then reports the cancel to the connector listener.
            if (err == CardModuleError.ERROR_USER_CANCEL) {
                log.info("*  Операция отменена пользователем, отправляю событие: 1");
                notifier.onCMEvent(1, null);
                CardModuleHelper.closeSessionAndReverse(false);
                connectorListener.onCancel(1);
            } else {
                // Bit 1 of the service payment schema flags selects event 2 and the "tocash"
                // message. Otherwise event 3 is sent. The error text is passed to B.get as both
                // key and third argument.
                if (((service.getPaymentSchemaFlags() & 1) > 0)) {
                    connectorListener.menuItemRevert();
                    log.info("*  Отправляю событие: 2");
                    if (message != null && !message.isEmpty()) {
                        notifier.onCMEvent(2, MessageFormat.format(B.get("Provider.card.error3.tocash", Locale.getDefault()), B.get(message, Locale.getDefault(), message)));
                    } else {
                        notifier.onCMEvent(2, null);
                    }
                } else if (message != null && !message.isEmpty()) {
                    connectorListener.menuItemRevert();
                    log.info("*  Отправляю событие: 3");
                    notifier.onCMEvent(3, MessageFormat.format(B.get("Provider.card.error3", Locale.getDefault()), B.get(message, Locale.getDefault(), message)));
                } else {
                    connectorListener.menuItemRevert();
                    log.info("*  Отправляю событие: 3");
                    notifier.onCMEvent(3, null);
                }
                // Every error other than a user cancel also closes the session and starts the
                // reverse task.
                CardModuleHelper.closeSessionAndReverse(false);
            }

        }

        /**
         * Обрабатывает успешную оплату
         *
         * @param res финансовая операция. Результат оплаты.
         * @see ru.torteza.cards.v2.connector.model.OperationPurchaseResult
         * @param cardInfo информация по карте
         * @see CardInfo
         */
        @Override
        public void onResult(OperationPurchaseResult res, CardInfo cardInfo) {
            setInvokeOperation(false);
            UserAction.getInstance().update();
            log.info(">>>onSuccess");
            Pack pack = Session.getInstance().getCorrectPack();
            // A fresh Keeper is used only when the pack has none. That new Keeper is not stored
            // back in the pack.
            Keeper keeper = new Keeper();
            if(pack.getKeeper() != null) {
                keeper = pack.getKeeper();
            }
            keeper.addPayback(sumIncome, keeper.isProtected());

            // Outcome is passed twice. The last two sums are income minus outcome and the keeper
            // total minus income. The keeper total already includes income, added just above.
            SumResult sumResult = new SumResult(
                    keeper.getCashSum(),
                    keeper.getCashlessSum(),
                    sumOutcome,
                    sumOutcome,
                    sumIncome.sub(sumOutcome),
                    keeper.getSum().sub(sumIncome),
                    pack.getProviderFee(),
                    null
            );

            pack.setSumResult(sumResult);


            // Payment tool 2 is used for an IIN card and 3 otherwise.
            pack.setPaymentTool(cardInfo.isIinCard() ? 2 : 3);
            pack.setCashlessData(new CashlessData(cardInfo.getPan(),
                    cardInfo.getCardholderName() == null ? "-" : cardInfo.getCardholderName(),
                    ModuleHelper.getPoint().getId() + "",
                    "", "", "", res.getRrn(), res.getAuthIdentResponse()
            ));
            // Card details always go to the first payment. A single-payment pack also gets
            // sumOutcome directly, while larger packs have the result spread by distributeSum.
            Payment payment = Session.getInstance().getCorrectPack().getPayments().get(0);
            fillCardInfo(payment.getData(), res, cardInfo, Locale.getDefault());
            if(pack.getPayments().size() == 1) {
                log.info("Process single operation pack");
                payment.setSumOut(sumOutcome);
            } else {
                log.info("Pack size: " + pack.getPayments().size());
                PackUtility.distributeSum(pack, sumResult);
            }

            // With card revert, payment processing and then the session close run in that order on
            // a separate thread.
            if(ModuleHelper.isCardRevert()) {

                ExecutorService executor = Executors.newSingleThreadExecutor();

                executor.submit(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            connectorListener.processCardPayment(false);
                        } catch (Exception e) {
                            log.error("Card payment processing failed", e);
                        } finally {
                            CardModuleStore.getInstance().closeSessionSafe(true);
                        }
                        return null;
                    }
                });

                executor.shutdown();
            } else {
                // Otherwise processing is deferred until SESSION_CLOSED reaches guiListener. The
                // intent must be set before closeSessionSafe below, or it would not be pending
                // when the close event arrives.
                Intent cardIntent = new Intent() {
                    @Override
                    public void process() {
                        connectorListener.processCardPayment(false);
                    }

                    @Override
                    public int getType() {
                        return 1;
                    }
                };
                guiListener.setIntent(cardIntent);

                CardModuleStore.getInstance().closeSessionSafe(true);

            }

        }

        /**
         * Card data events are ignored.
         */
        @Override
        public void onCardData(CardData carda) {

        }
        
        // <editor-fold defaultstate="collapsed" desc="Приватнве методы класса">
        /**
         * Заполняет поля объекта класса InputElement для дальнейшего вывода сообщения с данными об успешной платёжной транзакции
         * 
         * @param data поля
         * @param res результат оплаты
         * @see ru.torteza.input.model.InputElement
         * @param cardInfo информация по карте
         * @see CardInfo
         * @param locale локаль
         * @see java.util.Locale
         */
        private void fillCardInfo(Map<String, Object> data, OperationPurchaseResult res, CardInfo cardInfo, Locale locale) {
            // Existing entries with the same keys in data are overwritten.
            log.info("OperationPurchaseResult: " + res);

            // auth and rrn are added only when present. The entries below are always added, even
            // with null values.
            if (res.getAuthIdentResponse() != null) data.put("auth", new InputElement(
                    "auth",
                    B.get("Module.card.cardinfo.auth", locale),
                    res.getAuthIdentResponse()));
            if (res.getRrn() != null) data.put("rrn", new InputElement(
                    "rrn",
                    B.get("Module.card.cardinfo.rrn", locale),
                    res.getRrn()));
            // With no currency, the lookup key ends in an empty code, and the empty string is the
            // third argument.
            InputElement curr = new InputElement(
                    "curr",
                    B.get("Module.card.account.currency", locale),
                    B.get("Module.card.currency.code." + (res.getCurrency() == null ? "" : res.getCurrency().getDigitCode()), locale, res.getCurrency() == null ? "" : res.getCurrency().getDigitCode()));
            InputElement merchant = new InputElement(
                    "merchant",
                    B.get("Module.card.cardinfo.merchant",locale),
                    res.getMerchant());
            InputElement stan = new InputElement(
                    "stan",
                    B.get("Module.card.cardinfo.stan",locale),
                    res.getStan());
            InputElement terminal = new InputElement(
                    "terminal",
                    B.get("Module.card.cardinfo.terminal", locale),
                    res.getTerminal());
            InputElement cashless = new InputElement(
                    "is-cashless", 
                    B.get("Module.card.cashless", locale, "Безналичная оплата "),
                    "true");
            InputElement pan = new InputElement(
                    "account-client",
                    B.get("Module.card.pan", locale, "PAN"), cardInfo.getPan());

            data.put("curr", curr);
            data.put("merchant", merchant);
            data.put("stan", stan);
            data.put("terminal", terminal);
            data.put("is-cashless", cashless);
            data.put("account-client",pan);
        }
        // </editor-fold>
    }
}
