/*
 * CT-S2000 printer API that inherits all commands from GenericPrinterApi2_bd and overrides only
 * the fixed vendor and model strings it reports.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.io.BidirectionPort;

public class CitizenCTS2000Api_bd extends GenericPrinterApi2_bd {

    public CitizenCTS2000Api_bd(BidirectionPort port) {
        super(port);
    }

    @Override
    public String getVendor() {
        return "Citizen";
    }

    @Override
    public String getModel() {
        return "CT-S2000";
    }
}
