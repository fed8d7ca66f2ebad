/*
 * Receives scan progress: start once, then update with the live snapshot, result and finished
 * collections after each change, then finish.
 */
package ru.torteza.hardware.scanner;

import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.BasePort;

public interface Observer {
    
    void start();
    void update(Map<BasePort, DeviceType> snapshot,
                Map<BasePort, DeviceType> result, 
                Set<BasePort> finished,
                boolean preferred);
    void finish();
}
