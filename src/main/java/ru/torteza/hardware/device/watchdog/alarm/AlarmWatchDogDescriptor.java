/*
 * Presets the Alarm layout: bit 1 maps to Safe, 4 to BottomBox and 2 to TopBox, which also makes
 * remapping available.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogDescriptor;

public class AlarmWatchDogDescriptor extends WatchDogDescriptor {

	public AlarmWatchDogDescriptor() {
		addSwitchToMap(AlarmApi.SWITCH_SAFE, EventListener.Event.Channel.Safe);
		addSwitchToMap(AlarmApi.SWITCH_BOTTOM_BOX,
				EventListener.Event.Channel.BottomBox);
		addSwitchToMap(AlarmApi.SWITCH_TOP_BOX,
				EventListener.Event.Channel.TopBox);
	}

}
