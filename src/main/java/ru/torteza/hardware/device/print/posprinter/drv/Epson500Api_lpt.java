/*
 * Parallel-port driver for an Epson model that reuses the generic LPT printer logic. It adds one
 * conditional step after initialisation, its own cut command and fixed vendor and model strings.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.io.parallel.ParallelPort;

public class Epson500Api_lpt extends GenericPrinterApi2_lpt {
    public Epson500Api_lpt(ParallelPort port) {
        super(port);
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
        // The inherited setup runs first, so the extra command below comes after the encoding
        // selection. That command is skipped when the system property disables kanji symbols.
        super.init(options);
        if (!SystemProp.isDisableKanjiSymbols()) {
            port.write(new byte[]{});
        }
    }

    @Override
    public String getVendor() {
        return "Epson";
    }

    @Override
    public String getModel() {
        return "";
    }

    @Override
    public void fullCut() throws IOException {
        // The timeout is raised to 2000 ms before the cut is sent.
        port.setTimeout(2000);
        log.debug("Cut paper");
        port.write(new byte[]{});
    }
}
