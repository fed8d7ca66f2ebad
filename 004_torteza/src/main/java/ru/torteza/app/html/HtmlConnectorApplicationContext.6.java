package ru.torteza.app.html;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.module.input.advanced.ConnectorAdapter;
import ru.torteza.module.input.advanced.PrinterAdapter;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Application context for the HTML interface. It also receives network, remote-status, printer and
 * validator notifications. Browser calls are handled by the inner LocalConnector.
 */
public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    private PrinterQueue printerQueue;
    private ClientInterface clientInterface;
    private InterfaceNotifier notifier;
    private MoneyCollectionHandler cashCollectionHandler;
    private MoneyCollectionHandler coinCollectionHandler;
    private ServerUser menuUser;
    private ServiceMenuConnector smc;
    private int currentModule;

    // Обрабатывает вызовы, приходящие от браузера
    private class LocalConnector implements Connector, WebSocketConnectListener {

        /**
         * Dispatches a service-menu button by its exact lower-case name. Any name not listed here
         * throws and is reported as an error.
         */
        @Override
        public void onServiceMenu(String login, String password, String button, Map<String, String> params) {
            try {
                log.info("Запрашиваем аутентификацию");
                // Authentication runs before the button is looked at, so every action, including
                // "validuser", goes through it. Any exception it throws lands in the catch below
                // and no action runs.
                smc.validUser(login, password);
                if ("cashmoneycollection".equals(button)) {
                    // Инкассация купюроприемника
                    log.info("Запрошена инкасация купюроприемника");
                    smc.onCashMoneyCollection();
                } else if ("coinmoneycollection".equals(button)) {
                    // Инкассация монетоприемника
                    log.info("Запрошена инкасация монетоприемника");
                    smc.onCoinMoneyCollection();
                } else if ("rebootterminal".equals(button)) {
                    // Перезагрузка терминала
                    log.info("Запрошена перезагрузка терминала");
                    smc.onRebootTerminal();
                } else if ("poweroffterminal".equals(button)) {
                    // Выключение терминала
                    log.info("Запрошено выключение терминала");
                    smc.onPowerOffTerminal();
                } else if ("restartsoftware".equals(button)) {
                    // Перезагрузка софта
                    log.info("Запрошена перезагрузка софта");
                    smc.onRestartSoftware();
                } else if ("closesoftware".equals(button)) {
                    // Выключение софта
                    log.info("Запрошено выключение софта");
                    smc.onCloseSoftware();
                } else if ("testprinter".equals(button)) {
                    // Тест принтера
                    log.info("Запрошен тест принтера");
                    smc.onTestPrinter();
                } else if ("testnetwork".equals(button)) {
                    log.debug("Запрошен тест сети");
                    smc.onTestNetwork();
                } else if ("networkupdate".equals(button)) {
                    log.debug("Запрошено обновление по сети");
                    smc.onNetworkUpdate();
                } else if ("localupdate".equals(button)) {
                    log.debug("Запрошено локальное обновление");
                    // params.get gives null when param1 is absent, and that null is passed on
                    // unchanged.
                    smc.localupdate(params.get("param1"));
                } else if ("checkdealerbalance".equals(button)) {
                    // Проверка баланса дилера
                    log.info("Запрошен баланс дилера");
                    smc.onCheckDealerBalance();
                } else if ("startconfig".equals(button)) {
                    // Запуск конфигуратора
                    log.info("Запрошен запуск конфигуратора");
                    smc.onStartConfig();
                } else if ("requestmoneycollections".equals(button)) {
                    // Запрос инкасаций
                    log.info("Запрошены инкасации с сервера");
                    smc.onRequestMoneyCollections();
                } else if ("printmoneycollections".equals(button)) {
                    // Печать отчета инкасации
                    int n = Integer.parseInt(params.get("param1"));
                    log.info("Запрошена печать инкасации №" + n);
                    smc.onPrintMoneyCollections(n);
                } else if ("status".equals(button)) {
                    // Запрос статуса
                    log.info("Запрошен статус");
                    smc.getStatus();
                } else if ("xreport".equals(button)) {
                    // Запрос X-отчета
                    log.info("Запрошен X-отчет");
                    smc.onReportX();
                } else if ("zreport".equals(button)) {
                    // Запрос Z-отчета
                    log.info("Запрошен Z-отчет");
                    smc.onReportZ();
                } else if ("zreportservice".equals(button)) {
                    // Запрос сервисного Z-отчета
                    log.info("Запрошен сервисный Z-отчет");
                    smc.onReportZService();
                } else if ("zreportmem".equals(button)) {
                    // Запрос Z-отчета из памяти
                    log.info("Запрошен Z-отчет из памяти");
                    smc.onReportZMem();
                } else if ("reportbyrange".equals(button)) {
                    // Запрос отчета за период
                    log.info("Запрошен отчет из за период");
                    // Both dates use the dd.MM.yyyy pattern. SimpleDateFormat is lenient by
                    // default, so out-of-range days roll over into the next month. A missing param
                    // makes parse throw, which is reported as code 30583.
                    Date start = new SimpleDateFormat("dd.MM.yyyy").parse(params.get("param1"));
                    Date stop = new SimpleDateFormat("dd.MM.yyyy").parse(params.get("param2"));
                    // parseBoolean gives false for null or any text other than "true" (any case),
                    // so a missing param3 means false.
                    boolean d = Boolean.parseBoolean(params.get("param3"));
                    smc.onReportByRange(start, stop, d, params.get("param4"));
                } else if ("validuser".equals(button)) {
                    // Проверка пользователя
                    log.info("Запрошена проверка пользователя");
                    // The success code goes out before the login event. The event text has the
                    // form "login=<login>,fio=<fio>", so menuUser must be set by this point.
                    notifier.onlyResultCode(0, button);
                    clientInterface.sendEvent(new Event(EventType.ServiceMenuLogin, "login=" + menuUser.getLogin() + ",fio=" + menuUser.getFio()));
                } else if ("calibrate".equals(button)) {
                    // Вызов калибровщика
                    log.info("Вызвать калибровщик");
                    smc.onCalibrate();
                } else if ("getos".equals(button)) {
                    // Запрос тип ОС
                    log.info("Запрос типа ОС");
                    // Answered here directly through the notifier rather than by the service-menu
                    // connector.
                    JSONObject result = new JSONObject();
                    result.put("os", OsDetector.current());
                    notifier.onServiceMenu("getos", result);
                } else if ("logs".equals(button)) {
                    // Запрошены логи
                    log.info("Запрошены логи");
                    smc.onLogs();
                }  else if ("opencontrolpanel".equals(button)) {
                    // Запрошено открытие панели управления
                    log.info("Запрошено открытие панели управления");
                    smc.onOpenControlPanel();
                } else if ("getcash".equals(button)) {
                    // Запрос наличности в терминале (купюры и монеты)
                    log.info("Запрос наличности в терминале");
                    // Sends the contents of both the note box and the coin box, so both collection
                    // handlers must be set.
                    smc.getCash(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
                } else if ("testpay".equals(button)) {
                    // Запрос тестовой продажи
                    log.info("Запрос тестовой продажи");
                    smc.onTestPay();
                } else if ("confirm".equals(button)) {
                    // Подтверждение согласия
                    log.info("Подтверждение согласия");
                    // A missing or non-"true" param1 counts as refusal.
                    smc.confirm(Boolean.parseBoolean(params.get("param1")));
                } else if ("visiblekkm".equals(button)) {
                    // Запрос видимости вкладки KKM
                    log.info("Запрос видимости вкладки KKM");
                    smc.visibleKKMPanel(login, password);
                } else if ("modeminfo".equals(button)) {
                    // Запрос информации о модеме
                    log.info("Запрос информации о модеме");
                    smc.onModemInfo();
                }  else
                    throw new Exception("Запрошенная функция отсутствует в сервисном меню");
            } catch (Exception ex) {
                log.error("Ошибка вызова сервисного меню", ex);
                // Every service-menu failure is reported to the browser as code 30583 with the
                // exception message. This covers unknown buttons, bad or missing params and failed
                // actions.
                notifier.onError(30583, ex.getMessage());
            }
        }

        @Override
        public void onCheckCopy(long idOperation, String pin) {
            // The PIN is masked so it never reaches the log.
            log.info("Запрос копии чека: oper=" + idOperation + ",pin=***");
            try {

                Operation op = clientInterface.checkCopy(idOperation, pin);
                log.info("Получен результат: " + op);
                // A null operation is reported as code 26214 and nothing is printed.
                if (op == null) {
                    log.error("Вернулся пустой ответ");
                    notifier.onError(26214, "Ошибка печати копии чека");
                } else {
                    fixOperation(op);
                    log.info("Views=" + op.getViews() + ", titles=" + 
                            op.getTitles() + ", form=" + op.getForm() + ", point=" + op.getPoint() +
                            ", dealer=" + op.getDealer());
                    // Code 0 is sent only after the operation has been handed to the printer
                    // queue. A failure anywhere above ends as code 26214 instead.
                    printerQueue.print(op);
                    notifier.onlyResultCode(0, "checkcopy");
                }
            } catch (Exception ex) {
                log.error("Ошибка печати копии чека", ex);
                notifier.onError(26214, "Ошибка печати копии чека: " + ex.getMessage());
            }
        }

        @Override
        public void onPrintCustom(String templateName, Map<String, Object> data) {
            log.info("Выполняем печать. Название шаблона: " + templateName);
            // Unlike the other handlers, this one catches nothing. An exception from printCustom
            // leaves the method before the result code is sent.
            PrinterAdapter pa = new PrinterAdapter(getPrinterQueue());
            pa.printCustom(templateName, data);
            notifier.onlyResultCode(0, "printcustom");
        }

        @Override
        public void onOnlineRequest(RequestData data) {
            try {
                log.info("Выполняем запрос: " + data);
                // A new adapter wraps the client interface for each request. Failures are reported
                // as code 39321.
                Response<Data> response = (new ConnectorAdapter(clientInterface)).request(data);
                log.info("Ответ на онлайн запрос: " + response);
                notifier.onOnlineRequest(response);
            } catch (Exception ex) {
                log.error("Ошибка при запросе: " + ex.getMessage(), ex);
                notifier.onError(39321, ex.getMessage());
            }
        }

        @Override
        public void onSetModule(int module) {
            log.info("Устанавливаем модуль: " + module);
            // The module is stored before the listeners are notified, and the result code is sent
            // last.
            currentModule = module;
            notifyModuleTypeListeners(module);
            notifier.onlyResultCode(0, "setmodule");
        }

        @Override
        public void onUnknownMethod() {
            log.info("Сбой при работе с методом");
            // Reported to the browser as code 8738.
            notifier.onError(8738, "Сбой при работе с методом");
        }

        @Override
        public void connected() {
            log.info("Browser connect");
        }

        @Override
        public void disconnected() {
            log.info("Browser disconnect");
        }
    }
}
