package ru.torteza.app.html;
import java.util.Map;
import org.apache.log4j.Logger;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Context for the HTML interface. It connects interface requests to the server client and answers
 * through the notifier.
 */
public class HtmlConnectorApplicationContext implements
		ApplicationContext,
		NetObserver,
		RemoteStatusObserver,
		PrinterStatusObserver,
		ValidatorStatusListener {
	private Logger log;
	private ClientInterface clientInterface;
	private InterfaceNotifier notifier;
	private TerminalState currentState;

	// Handles online verification, terminal state reporting and event forwarding
	private class LocalConnector implements Connector, WebSocketConnectListener {
		ConnectorStateController csController;

		@Override
		public void onOnline(final int idService, final Map<String, String> data) {
			HtmlConnectorApplicationContext.this.log.info("Проводим онлайн проверку");
			final MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(idService);
			MenuUtils.processMenu(mv);
			final MenuItem item = mv.getMenuItem();
			HtmlConnectorApplicationContext.this.log.info("Пункт меню: " + item);
			// An unknown service id is reported twice: as a SoftwareFault event to the server and
			// as error code 1 to the interface.
			if (item == null) {
				HtmlConnectorApplicationContext.this.clientInterface.sendEvent(new Event(EventType.SoftwareFault, "html,begin,id-servide=" + idService
					+ " - not found"));
				HtmlConnectorApplicationContext.this.log.info("Возвращаем ошибку: 1");
				HtmlConnectorApplicationContext.this.notifier.onError(1, "Сервис не найден");
				return;
			}
			// This stays null if verify() throws, because the catch below only logs.
			VerifyResult vresult = null;
			if (item.getService().getVerifyType() == VerifyType.Verify
				|| item.getService().getVerifyType() == VerifyType.HalfOnline) {
				for (final String key : data.keySet()) {
					data.put(key, data.get(key));
				}


				// Пытаемся отправить запрос
				try {
					vresult = HtmlConnectorApplicationContext.this.clientInterface.verify(item.getService(), data);
				}
				catch (final Exception ex) {
					HtmlConnectorApplicationContext.this.log.info("Сбой при обмене", ex);
					HtmlConnectorApplicationContext.this.log.error("Сбой при онлайн-запросе" + ex.getMessage());

				}
			}
			else {
				// Services of any other verify type pass without contacting the server.
				HtmlConnectorApplicationContext.this.notifier.onOnline(idService, new VerifyResult(VerifyResultType.Ok));
				return;
			}

			// Для полуонлайн-проверки сбой и все ответы, кроме NotFound и ProviderPermit, считаются успешными
			if (item.getService().getVerifyType() == VerifyType.HalfOnline) {
				if (vresult == null) vresult = new VerifyResult(VerifyResultType.Ok);
				else if (vresult.getResultType() != VerifyResultType.NotFound
					&& vresult.getResultType() != VerifyResultType.ProviderPermit) {
					// The result is rebuilt as Ok but keeps the server's sum, title, data items
					// and screen type, so the interface still shows what was returned.
					vresult = new VerifyResult(VerifyResultType.Ok, vresult.getSumPurchase(), vresult.getTitle(), vresult.getDataItems(), vresult.getScreenType());
				}
			}

			if (vresult == null) {
				HtmlConnectorApplicationContext.this.log.error("Возвращаю ошибку: 17476");
				HtmlConnectorApplicationContext.this.notifier.onError(17476, "Сбой при онлайн-запрос");
			}
			else {
				HtmlConnectorApplicationContext.this.log.info("Возвращаю результат: " + vresult.getResultType());
				HtmlConnectorApplicationContext.this.notifier.onOnline(idService, vresult);
			}
			HtmlConnectorApplicationContext.this.log.info("Онлайн проверка завершена");
		}

		@Override
		public void onState() {
			// The field is overwritten on every request, so it holds the state last sent.
			HtmlConnectorApplicationContext.this.currentState = StateFacade.getState();
			// When no state is available, only a log entry is written and the interface gets no
			// reply.
			if (HtmlConnectorApplicationContext.this.currentState != null) {
				HtmlConnectorApplicationContext.this.log.info("Отправка состояния терминала: "
					+ HtmlConnectorApplicationContext.this.currentState);
				HtmlConnectorApplicationContext.this.notifier.onState(HtmlConnectorApplicationContext.this.currentState.getErrorCode(), HtmlConnectorApplicationContext.this.currentState.getWarningMask(), this.csController.getPrevios().toString());
			}
			else {
				HtmlConnectorApplicationContext.this.log.error("Невозможно получить состояние терминала");
			}
		}

		@Override
		public void onSendEvent(final String events, final String message) {
			try {
				// Matching is case-insensitive. A null event name throws here and is answered with
				// result code 1, like an unknown name.
				final String event = events.toLowerCase();
				EventType ev = null;
				if ("start".equals(event)) ev = EventType.Start;
				else if ("softwarefault".equals(event)) ev = EventType.SoftwareFault;
				else if ("numberfault".equals(event)) ev = EventType.NumberFault;
				else if ("servicemenulogin".equals(event)) ev = EventType.ServiceMenuLogin;
				else if ("kkmevent".equals(event)) ev = EventType.KkmEvent;
				else if ("referenceevent".equals(event)) ev = EventType.ReferenceEvent;
				else if ("moneycollection".equals(event)) ev = EventType.MoneyCollection;
				else if ("voidmoneycollection".equals(event)) ev = EventType.VoidMoneyCollection;
				else if ("updatefault".equals(event)) ev = EventType.UpdateFault;
				else if ("promotercontrol".equals(event)) ev = EventType.PromoterControl;
				else if ("searchservice".equals(event)) ev = EventType.SearchService;
				else if ("jamm".equals(event)) ev = EventType.Jamm;
				else if ("calibrationfault".equals(event)) ev = EventType.CalibrationFault;
				else if ("update".equals(event)) ev = EventType.Update;
				else if ("warning".equals(event)) ev = EventType.Warning;
				// Unknown names go through the same catch as send failures, so the interface gets
				// only code 1 in either case.
				if (ev == null) {
					throw new Exception("Событие не найдено");
				}
				HtmlConnectorApplicationContext.this.log.info("Отсылаю событие на сервер: event - " + event + " message - " + message);
				HtmlConnectorApplicationContext.this.clientInterface.sendEvent(new Event(ev, message));
				// Code 0 is reported only after sendEvent returns without throwing.
				HtmlConnectorApplicationContext.this.notifier.onlyResultCode(0, "sendevent");
			}
			catch (final Exception ex) {
				HtmlConnectorApplicationContext.this.log.error("Сбой отправки события: " + ex.getMessage());
				HtmlConnectorApplicationContext.this.notifier.onlyResultCode(1, "sendevent");
			}
		}

	}
}
