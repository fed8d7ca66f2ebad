/*
 * Tracks the connector's current session state, rejects calls that would jump to a state not
 * listed for it, and cancels sessions that stay too long in an active state. The constructor
 * builds the transition table and starts a background task that checks the state age every second.
 * go2NewState moves the state and restarts its clock, ping only restarts the clock, and rollback
 * forces a state unchecked. The watcher and callers share previos and statetime, which are
 * volatile so the watcher sees updates.
 */
package ru.torteza.app.html.connector.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.GuiNotifier;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Контролирует допустимые переходы между состояниями коннектора и время жизни
 * клиентской сессии.
 */
public class ConnectorStateController {
	/**
	 * Current state; starts at none, so the first allowed call is load.
	 */
	private volatile ConnectorState previos;
	private Map<ConnectorState, Set<ConnectorState>> jumpTable;
	/**
	 * Time of the last accepted transition or ping; the watcher measures session age from it.
	 */
	private volatile Calendar statetime;

	/**
	 * Seconds a session may stay in begin, payment or cbcactivate before the watcher cancels it.
	 */
	static final public int TimeOut = 90; // Сколько секунд может длиться
											// клиентская сессия
	private Logger log;
	private GuiNotifier notifier;
	private Connector connector;
	private ClientInterface clientInterface;

	public class WrongMethodInvocation extends Exception {
		public WrongMethodInvocation(String message) {
			super(message);
		}
	}

	public ConnectorStateController(GuiNotifier notifier, Connector connector, ClientInterface clientInterface, Logger log) {

		this.clientInterface = clientInterface;
		this.notifier = notifier;
		this.connector = connector;
		this.log = log;

		previos = ConnectorState.none;
		statetime = new GregorianCalendar();

		// Each entry maps a source state to the states reachable from it; a state absent from the
		// map as a source, such as demand, allows no further transition through go2NewState.
		jumpTable = new HashMap<ConnectorState, Set<ConnectorState>>();
		Set<ConnectorState> buf = new HashSet<ConnectorState>();
		// мы можем перейти в состояние загрузки из начального состояния
		buf.add(ConnectorState.load);
		jumpTable.put(ConnectorState.none, buf);
		// load
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.begin);
		jumpTable.put(ConnectorState.load, buf);
		// begin
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.payment);
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.demand);
		jumpTable.put(ConnectorState.begin, buf);
		// payment
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.finish);
		buf.add(ConnectorState.cbcactivate);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.payment, buf);
		// finish
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.load);
		buf.add(ConnectorState.reinit);
		buf.add(ConnectorState.cancel);
		jumpTable.put(ConnectorState.finish, buf);
		// cancel
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.load);
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.cancel, buf);
		// Из cbcactivate
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.finish);
		buf.add(ConnectorState.cbcactivate);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.cbcactivate, buf);
		// Из reinit
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.payment);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.reinit, buf);
		// Ping обрабатывается особо
		buf = new HashSet<ConnectorState>();
		buf.add(ConnectorState.none);
		buf.add(ConnectorState.load);
		buf.add(ConnectorState.begin);
		buf.add(ConnectorState.payment);
		buf.add(ConnectorState.cancel);
		buf.add(ConnectorState.finish);
		buf.add(ConnectorState.cbcactivate);
		buf.add(ConnectorState.demand);
		buf.add(ConnectorState.reinit);
		jumpTable.put(ConnectorState.ping, buf);

		/** каждую секунду проверяем время жизни сессии */
		ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Only begin, payment and cbcactivate are timed; states such as load, finish,
				// cancel or reinit are never cancelled by the watcher.
				if (previos == ConnectorState.begin || previos == ConnectorState.payment
						|| previos == ConnectorState.cbcactivate) {
					long now = new GregorianCalendar().getTimeInMillis();
					// Integer division truncates: entering payment at 10:00:00.000, a check at
					// 10:01:29.999 gives 89 and does nothing, one at 10:01:30.000 gives 90 and
					// cancels.
					if ((now - statetime.getTimeInMillis()) / 1000 >= TimeOut) {
						ConnectorStateController.this.log.error("Контроллер сессий. Время жизни истекло");
						ConnectorStateController.this.notifier.onError(13107, "Контроллер сессий. Время жизни истекло");
						ConnectorStateController.this.clientInterface.sendEvent(new Event(EventType.SoftwareFault, "Session observer: session time is up"));
						// The watcher does not change previos or statetime itself, so it fires
						// again each second until the cancel call or a ping moves the state or
						// resets the clock.
						int result = ConnectorStateController.this.connector.onCancel(0);
						if (result != 0) {
							ConnectorStateController.this.connector.onCancel(1);
						}
					}
				}
			}
		}, 0, 1, TimeUnit.SECONDS);
	}

	public ConnectorState getPrevios() {	return previos;	}

	public void go2NewState(ConnectorState newState) throws WrongMethodInvocation {
		// A ping never changes the state; it only restarts the clock, which keeps an active
		// session from timing out.
		if (newState == ConnectorState.ping) {
			statetime = new GregorianCalendar();
			return;// Ping допустим всегда
		}

		Set<ConnectorState> allowed = jumpTable.get(previos);
		// From begin, payment is accepted and restarts the clock, while finish throws
		// WrongMethodInvocation and leaves the state unchanged.
		if (allowed != null && allowed.contains(newState)) {
			this.log.info("Состояние коннектора переведено из " + this.previos + " в " + newState);
			this.previos = newState;
			statetime = new GregorianCalendar();// сколько живем с текущим
												// состоянием
		} else {
			throw new WrongMethodInvocation("Не возможно перейти в состояние  " + newState + "  из " + previos);
		}

	}

	/**
	 * Sets the state without consulting the table and without resetting statetime, so a rollback
	 * into an active state keeps the age it already had.
	 */
	public void rollback(ConnectorState newState) {
		this.log.info("Откатываю состояние конектора в " + newState);
		this.previos = newState;
	}
}
