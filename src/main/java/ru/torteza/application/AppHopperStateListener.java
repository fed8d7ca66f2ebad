/*
 * Forwards hopper state changes to the server as a device status and a SoftwareFault event, and
 * ignores repeats of the last state it reported.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

public class AppHopperStateListener implements HopperStateListener {
    private ClientInterface server;
    /**
     * Starts at -1, so the first reported state is always sent unless it is -1.
     */
    private int prevState = -1;
    private Logger log;

    public AppHopperStateListener(ClientInterface server) {
        log = Logger.getLogger("app");
        if(server == null) {
            throw new NullPointerException("ClientInterface is not set");
        }
        this.server = server;
    }

    @Override
    public void onState(int state) {
        // Only changes are sent: states 0, 0, 2 produce two reports, one for 0 and one for 2.
        if(state != prevState) {
            log.info("Hopper state is change, new state: " + state);
            prevState = state;
            server.sendStatus(new DeviceStatus(Short.valueOf(DeviceClass.Hopper.getCode()), state));
            // State 0 is labelled OK and any other value Error; the event type is SoftwareFault in
            // both cases.
            server.sendEvent(new Event(EventType.SoftwareFault, "Hopper : " + (state == 0? "OK" : "Error")));
        }
    }
}
