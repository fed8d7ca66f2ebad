/*
 * Holds a GenericModemApi and runs one fixed initialization sequence on it: text mode, configure,
 * cancel, then reset, always in that order.
 */
package ru.torteza.hardware.device.modem.batch;

import ru.torteza.hardware.device.modem.drivers.GenericModemApi;

public class ModemIniter {
    private GenericModemApi api;

    public ModemIniter(GenericModemApi api) {
        if (api == null)
            throw new NullPointerException("GenericModemApi");
        this.api = api;
    }

    public void process() throws Exception {
        api.setTextMode();
        api.configure();
        api.cancel();
        api.reset();
    }
}
