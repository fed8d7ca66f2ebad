/*
 * Public entry point for loading images: getImage returns the column-packed bitmap and getImageH
 * the row-packed one, both built by ImageConverter.
 */
package ru.torteza.hdw.dev.printer.pos.img;

import java.io.File;
import java.io.IOException;

import ru.torteza.hdw.dev.printer.pos.WrongImageException;

public class ImageReader {    

    public static PrnImage getImage(File path) throws WrongImageException, IOException {
        return ImageConverter.convertImage(path, null);
    }
    
    public static PrnImage getImageH(File path) throws WrongImageException, IOException {
        return ImageConverter.convertImageH(path, null);
    }
    
}
