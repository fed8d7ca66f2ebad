/*
 * Prints one run of template text through the printer API.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import java.io.IOException;

import ru.torteza.hardware.device.print.posprinter.api.PrinterApi;

public class TextPrintBlock implements PrintBlock {

    private String text;

    public TextPrintBlock(String text) {
        this.text = text;
    }

    @Override
    public void print(PrinterApi api) throws IOException {
        // Null or empty segments send nothing, e.g. the empty first segment the parser produces
        // when a template starts with a tag.
        if (text != null && !text.isEmpty()) {
            api.print(text);
        }
    }

    @Override
    public String toString() {
        return "TextPrintBlock{" + "text=" + text + '}';
    }
}
