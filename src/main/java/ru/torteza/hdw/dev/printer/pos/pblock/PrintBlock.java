package ru.torteza.hdw.dev.printer.pos.pblock;

/**
 * Блок шаблона печати (текст, картинка, штрихкод), печатаемый через PrinterApi POS-принтера.
 */
public interface PrintBlock extends ru.torteza.hardware.device.print.posprinter.pblock.PrintBlock {
}
