/*
 * Describes which numeric switches a watchdog model exposes, which channels they feed and the
 * default switch-to-channel mapping; subclasses fill it through addSwitchToMap.
 */
package ru.torteza.hardware.device.watchdog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WatchDogDescriptor {

	protected Set<Integer> switches;
	protected Set<EventListener.Event.Channel> channels;
	protected Map<Integer, EventListener.Event.Channel> defaultMapping;	

	public WatchDogDescriptor() {
		switches = new HashSet<Integer>();
		channels = new HashSet<EventListener.Event.Channel>();
		defaultMapping = new HashMap<Integer, EventListener.Event.Channel>();
	}

	public Map<Integer, EventListener.Event.Channel> getDefaultMapping() {
		return defaultMapping;
	}

	public Set<Integer> getSwitches() {
		return switches;
	}

	protected void addSwitch(int sw) {
		switches.add(sw);
	}

	protected void addChannel(EventListener.Event.Channel channel) {
		channels.add(channel);
	}

	/**
	 * Registers the switch and the channel if they are new, then maps them; a second call for the
	 * same switch replaces its channel but leaves the old channel in the set.
	 */
	protected void addSwitchToMap(int sw, EventListener.Event.Channel channel) {
		if (!switches.contains(sw)) {
			addSwitch(sw);
		}

		if (!channels.contains(channel)) {
			addChannel(channel);
		}

		defaultMapping.put(sw, channel);
	}

	public Set<EventListener.Event.Channel> getChannels() {
		return channels;
	}

	/**
	 * True once at least one switch is registered, so a plain descriptor returns false.
	 */
	public boolean isAllowRemap() {
		return !switches.isEmpty();
	}
}
