/*
 * Provides what device drivers share: the last state, passed to listeners only when it changes;
 * problem logging tagged with the device type and version; and a once-only log of each distinct
 * problem message. Listeners may be added from any thread while updateState walks them.
 */
package ru.torteza.hdw.base;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * Основа драйверов: состояние устройства для слушателей и журнал проблем.
 */
public abstract class BaseDevice implements Device {

    private final DeviceId deviceId;
    private final String ver;
    private final Logger log;
    /**
     * updateState iterates a copy-on-write snapshot, so adding a listener during delivery causes
     * no error, and a listener added twice is kept once.
     */
    private final Set<DeviceStateListener> stateListeners = new CopyOnWriteArraySet<DeviceStateListener>();
    private final Set<String> problems = new HashSet<String>();
    /**
     * Stays null until the first updateState, so the first state is always delivered, even 0.
     */
    private Integer state;

    public BaseDevice(DeviceId deviceId, String ver, Logger log) {
        this.deviceId = deviceId;
        this.ver = ver;
        this.log = log;
    }

    public void addStateListener(DeviceStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Слушатели получают только смену состояния.
     */
    protected void updateState(int state) {
        if (this.state != null && this.state == state) {
            return;
        }
        this.state = state;
        log.info("State: " + state);
        DeviceState ds = new DeviceState(deviceId.getDeviceClass(), state, 0);
        for (DeviceStateListener l : stateListeners) {
            l.onState(ds);
        }
    }

    protected void notifyProblem(String message) {
        log.error("Problem (" + deviceId.getType() + ", " + ver + "): " + message);
    }

    /**
     * Одно и то же сообщение пишется один раз.
     */
    protected void notifyProblemOnce(String message) {
        // problems is a plain HashSet, so add runs under its lock, while the log call stays
        // outside it.
        synchronized (problems) {
            if (!problems.add(message)) {
                return;
            }
        }
        notifyProblem(message);
    }

    /**
     * Будит поток драйвера, ожидающий на мониторе устройства.
     */
    protected void notifySleep() {
        // notifyAll needs this monitor held, or it throws IllegalMonitorStateException.
        synchronized (this) {
            notifyAll();
        }
    }

    protected void onConnError(Exception ex) {
        log.error("Connection error", ex);
        notifyProblemOnce("Connection error: " + ex.getMessage());
    }
}
