/*
 * AV-268 printer API that inherits all commands from GenericPrinterApi2_bd and overrides only the
 * fixed vendor and model strings it reports.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.io.BidirectionPort;

public class Av268Api_com extends GenericPrinterApi2_bd {

    public Av268Api_com(BidirectionPort port) {
        super(port);
    }

    @Override
    public String getVendor() {
        return "Sysfuture";
    }

    @Override
    public String getModel() {
        return "AV-268";
    }
}
