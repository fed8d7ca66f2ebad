/*
 * Star Line printer API for a bidirectional port that inherits all commands from
 * GenericPrinterApi2_bd and overrides only the vendor and model strings.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.io.BidirectionPort;

public class StarLinePrinterApi_bd extends GenericPrinterApi2_bd {

    public StarLinePrinterApi_bd(BidirectionPort port) {
        super(port);
    }

    @Override
    public String getVendor() {
        return "Star";
    }

    @Override
    public String getModel() {
        return "Line";
    }
}
