/*
 * CBM-1000 printer API for a bidirectional port that inherits all commands from
 * GenericPrinterApi2_bd and overrides only the vendor and model strings.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.io.BidirectionPort;

public class CitizenCbm1000_bd extends GenericPrinterApi2_bd {

    public CitizenCbm1000_bd(BidirectionPort port) {
        super(port);
    }

    @Override
    public String getVendor() {
        return "Citizen";
    }

    @Override
    public String getModel() {
        return "CBM-1000";
    }
}
