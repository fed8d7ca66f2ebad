/*
 * Reads an image file with ImageIO and turns it into a 1-bit bitmap for a POS printer. It rejects
 * unreadable formats and images wider than 600 or taller than 400 pixels. Both sides are padded up
 * to a multiple of 8, and a pixel is set when its weighted gray level is below 150. convertImage
 * packs eight vertical pixels per byte, column by column; convertImageH packs eight horizontal
 * pixels per byte, row by row.
 */
package ru.torteza.hdw.dev.printer.pos.img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import ru.torteza.hdw.dev.printer.pos.WrongImageException;

class ImageConverter {
    
    public static PrnImage convertImage(File path, Options options) throws WrongImageException, IOException  {
        BufferedImage bi = ImageIO.read(path);
        if (bi == null) {
            throw new WrongImageException("Unsupported image format");
        }
        if (bi.getWidth() > 600) {
            throw new WrongImageException("Width must be in range 1..600px");
        }
        if (bi.getHeight() > 400) {
            throw new WrongImageException("Height must be in range 1..400px");
        }
        PrnImage pi = new PrnImage();
        // Rounding up fills every byte; e.g. width 250 gives 250 % 8 = 2, so 6 is added for 256.
        pi.setWidth( bi.getWidth() + (bi.getWidth () % 8 == 0 ? 0 : 8 - bi.getWidth () % 8) );
        pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - bi.getHeight() % 8));
        // One bit per pixel; e.g. a 256x104 padded image needs 256*104/8 = 3328 bytes.
        byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];
        
        int avgColor;
        for (int i=0; i < pi.getWidth(); ++i) {
            for (int j=0; j < pi.getHeight(); ++j) {
                avgColor = getGray(i, j, bi);
                if (avgColor < 150) {
                    // Column i starts at byte height*i/8, and row j lands in byte j/8 of it, high
                    // bit first; e.g. height 16, i=2, j=9 gives byte 5 with mask 0x40.
                    data[pi.getHeight() * i / 8 + j / 8] |= 0x80 >> (j % 8); 
                    
                }               
            }        
        }
        pi.setData(data);
        return pi;
    }
    
    
    public static PrnImage convertImageH(File path, Options options) throws WrongImageException, IOException {
        BufferedImage bi = ImageIO.read(path);
        if (bi == null) {
            throw new WrongImageException("Unsupported image format");
        }
        if (bi.getWidth() > 600) {
            throw new WrongImageException("Width must be in range 1..600px");
        }
        if (bi.getHeight() > 400) {
            throw new WrongImageException("Height must be in range 1..400px");
        }
        PrnImage pi = new PrnImage();
        pi.setWidth( bi.getWidth() + (bi.getWidth () % 8 == 0 ? 0 : 8 - bi.getWidth () % 8) );
        pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - bi.getHeight() % 8));
        byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];
        
        int avgColor;
		try {
			for (int i=0; i < pi.getHeight(); ++i) {
			    for (int j=0; j < pi.getWidth(); ++j) {
			        avgColor = getGray(j, i, bi);
			        if (avgColor < 150) {
			            // Row i starts at byte width*i/8, and column j lands in byte j/8 of it,
			            // high bit first; e.g. width 24, i=1, j=10 gives byte 4 with mask 0x20.
			            data[pi.getWidth() * i / 8 + j / 8] |= 0x80 >> (j % 8); 
	
			        }               
			    }
			}
		} catch (Exception e) {
			// Any exception while packing makes the method return null instead of throwing.
			return null;
		}
        pi.setData(data);
        return pi;
    }
    
    // Pixels in the padding outside the source image count as white
    private static int getGray(int i, int j, BufferedImage bi) {
        if (i < bi.getWidth() && j < bi.getHeight()) {
            int color = bi.getRGB(i, j) & 0x00FFFFFF;
            // Luma weights 0.3, 0.59 and 0.11 on red, green and blue; e.g. pure red (255,0,0)
            // gives 76, below 150, so it prints as black.
            return (int) (((color & 0x00FF0000) >> 16) * 0.3 + ((color & 0x0000FF00) >> 8) * 0.59 + (color & 0x000000FF) * 0.11);
        }
        return 0xFFFFFF;
    }
}
