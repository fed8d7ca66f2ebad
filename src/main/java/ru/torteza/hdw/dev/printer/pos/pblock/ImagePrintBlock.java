/*
 * An image print block that passes the image name and print size to its inherited implementation.
 */
package ru.torteza.hdw.dev.printer.pos.pblock;

import org.apache.log4j.Logger;

public class ImagePrintBlock extends ru.torteza.hardware.device.print.posprinter.pblock.ImagePrintBlock implements PrintBlock {

    public ImagePrintBlock(String name, int size, Logger log) {
        super(name, size);
    }
}
