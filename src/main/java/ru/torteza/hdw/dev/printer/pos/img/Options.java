package ru.torteza.hdw.dev.printer.pos.img;

/**
 * Параметры преобразования изображения; ImageReader передает null.
 */
public class Options {
}
