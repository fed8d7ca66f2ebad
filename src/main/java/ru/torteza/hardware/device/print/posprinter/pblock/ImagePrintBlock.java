/*
 * Prints a named image at one of four scale codes by passing both to the printer API.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import java.io.IOException;

import ru.torteza.hardware.device.print.posprinter.api.PrinterApi;

public class ImagePrintBlock implements PrintBlock {

    /**
     * These scale codes match BarcodePrintBlock's; TemplateParser maps the size attribute values
     * double, double-width and double-height onto them.
     */
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_DOUBLE_WIDTH = 1;
    public static final int SIZE_DOUBLE_HEIGHT = 2;
    public static final int SIZE_DOUBLE = 3;
    private String name;
    private int size;

    public ImagePrintBlock(String name, int size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public void print(PrinterApi api) throws IOException {
        api.printImage(name, size);
    }

    @Override
    public String toString() {
        return "ImagePrintBlock{" + "name=" + name + ", size=" + size + '}';
    }

}
