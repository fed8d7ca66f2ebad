/*
 * GP58CA printer API that inherits all commands from GenericPrinterApi2_bd and overrides only the
 * fixed vendor and model strings it reports.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.io.BidirectionPort;

public class IctGP58CA extends GenericPrinterApi2_bd {

    public IctGP58CA(BidirectionPort port) {
        super(port);
    }

    @Override
    public String getVendor() {
        return "ICT";
    }

    @Override
    public String getModel() {
        return "GP58CA";
    }
}
