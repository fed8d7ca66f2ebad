/*
 * One printable piece of a template; print sends it to the given printer API.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import java.io.IOException;

import ru.torteza.hardware.device.print.posprinter.api.PrinterApi;

public interface PrintBlock {

    void print(PrinterApi api) throws IOException;
}
