/*
 * A text print block that passes its text to the inherited implementation.
 */
package ru.torteza.hdw.dev.printer.pos.pblock;

public class TextPrintBlock extends ru.torteza.hardware.device.print.posprinter.pblock.TextPrintBlock implements PrintBlock {

    public TextPrintBlock(String text) {
        super(text);
    }
}
