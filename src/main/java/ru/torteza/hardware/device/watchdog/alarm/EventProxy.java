/*
 * Debounces watchdog events per channel before they reach the watchdog's listeners. addEventPair
 * keeps only the newest event per channel with its arrival time. A daemon thread delivers entries
 * that have stayed unchanged longer than timeout and drops any whose type matches the last type
 * delivered on that channel. Both sides share the maps under one lock.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.hardware.device.watchdog.EventListener;

/**
 * Фильтрует события
 * 
 * 
 * 
 */

public class EventProxy implements Runnable {

	private final BaseWatchDog watchdog;
	/**
	 * Both the sweep interval and the quiet period an event needs before delivery, in milliseconds
	 * as passed to Thread.sleep.
	 */
	private static final int timeout = 2000;
	private final Map<EventListener.Event.Channel, Pair<EventListener.EventPair, Long>> events;
	/**
	 * события, посланые последними (нужно для того, чтоб не повторяться)
	 * 
	 */
	private final Map<EventListener.Event.Channel, EventListener.EventPair> lastSendEvents;
	private final Object lock = new Object();
	private final Thread th;
	private Logger log = Logger.getLogger("watchdog");

	/**
	 * 
	 * @param watchdog
	 *            Сторож
	 */
	public EventProxy(BaseWatchDog watchdog) {
		this.watchdog = watchdog;
		this.events = new HashMap<EventListener.Event.Channel, EventProxy.Pair<EventListener.EventPair, Long>>();
		this.lastSendEvents = new HashMap<EventListener.Event.Channel, EventListener.EventPair>();
		// The delivery thread starts from the constructor and runs as a daemon until it is interrupted.
		th = new Thread(this);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Добавить событие
	 *
	 */
	public void addEventPair(EventListener.EventPair eventPair) {
		long currentTime = System.currentTimeMillis();
		synchronized (lock) {
			// Replaces any pending event for the channel and restarts its quiet period; for
			// example, Opened at 0 ms and Closed at 1500 ms leave only Closed, which is due after
			// 3500 ms.
			events.put(eventPair.getChannel(), new Pair<EventListener.EventPair, Long>(eventPair, currentTime));
		}
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException ex) {
				// Interruption during the sleep ends the thread, and pending events are then not
				// delivered.
				return;
			}
			synchronized (lock) {
				Iterator<Map.Entry<EventListener.Event.Channel, Pair<EventListener.EventPair, Long>>> iterator = events.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<EventListener.Event.Channel, Pair<EventListener.EventPair, Long>> entry = iterator.next();
					long currentTime = System.currentTimeMillis();
					long oldTime = entry.getValue().getSecond();
					if (currentTime - oldTime > timeout) {
						EventListener.EventPair lastSendevent = lastSendEvents.get(entry.getKey());
						if (lastSendevent == null || !lastSendevent.getType().equals(entry.getValue().getFirst().getType())) {
							// Listeners run on this thread while the lock is held, so addEventPair
							// blocks until they return.
							watchdog.notifyEvent(entry.getValue().getFirst());
							log.info("Watchdog new ewent: " + entry.getValue().getFirst().getChannel() + " is " + entry.getValue().getFirst().getType());
							lastSendEvents.put(entry.getKey(), entry.getValue().getFirst());
						}
						// The entry is removed whether it was delivered or dropped as a same-type
						// repeat.
						iterator.remove();
					}

				}
			}
		}
	}

	private class Pair<S, T> {

		private S first;
		private T second;

		public Pair(S first, T second) {
			this.first = first;
			this.second = second;
		}

		public S getFirst() {
			return first;
		}

		public T getSecond() {
			return second;
		}
	}
}
