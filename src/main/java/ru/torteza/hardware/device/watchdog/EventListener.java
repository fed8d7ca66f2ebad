/*
 * Defines the callback for watchdog events and the vocabulary they are built from; an EventPair
 * ties one channel to one event type.
 */
package ru.torteza.hardware.device.watchdog;

import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Для слушателя 
 *
 */

public abstract interface EventListener {
	/**
	 * Событие
	 * 
	 */
	public void onEvent(EventPair event);

	/**
	 * Каналы для оповещения
	 * 
	 */
	public static class Event {

		public enum Channel {
			/**
			 * Each constant's XML name equals its Java name, so JAXB reads and writes these exact
			 * strings.
			 */
			@XmlEnumValue("Safe")
			Safe,
			@XmlEnumValue("TopBox")
			TopBox,
			@XmlEnumValue("BottomBox")
			BottomBox,
			@XmlEnumValue("DashSensor")
			DashSensor,
			@XmlEnumValue("TiltSensor")
			TiltSensor
		}

		/**
		 * Вид события
		 */
		public enum Type {
			/**
			 * The Alarm driver uses Trigged for one-shot sensors, and Opened and Closed for
			 * switches.
			 */
			Opened, Closed, Trigged;
		}
	}
	
	/**
	 * Пара - канал, тип события 
	 */
	public class EventPair {

		private Event.Channel channel;
		private Event.Type type;

		public EventPair(Event.Channel channel, Event.Type type) {
			this.channel = channel;
			this.type = type;
		}
		public Event.Channel getChannel(){
			return channel;
		}
		public Event.Type getType(){
			return type;
		}
	}
	
}
