/*
 * Loads an image file and turns it into a packed 1-bit bitmap for printing, where dark pixels set
 * bits. Both conversions reject images wider than 600 or taller than 400, pad each side up to a
 * multiple of 8, and mark a pixel dark when its weighted gray value is below 150. They differ only
 * in byte layout: convertImage packs eight vertical pixels per byte column by column, while
 * convertImageH packs eight horizontal pixels per byte row by row.
 */
package ru.torteza.hardware.device.print.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageConverter {

  public static PrnImage convertImage(String path, Options options) throws IOException {
    BufferedImage bi = ImageIO.read(new File(path));
    if (bi == null) {
      throw new IOException("Unsupported image format");
    }
    if (bi.getWidth() > 600) {
      throw new IOException("Width must be in range 1..600px");
    }
    if (bi.getHeight() > 400) {
      throw new IOException("Height must be in range 1..400px");
    }

    PrnImage pi = new PrnImage();
    // Rounds up to a multiple of 8, so 203 becomes 203 + (8 - 3) = 208. getGray reports padded
    // pixels as white.
    pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - bi.getWidth() % 8));
    pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - bi.getHeight() % 8));

    // One bit per pixel, so a 208x16 bitmap needs 416 bytes.
    byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];
    for (int i = 0; i < pi.getWidth(); i++) {
      for (int j = 0; j < pi.getHeight(); j++) {
        int avgColor = getGray(i, j, bi);
        if (avgColor < 150) {
          // Each column takes height/8 bytes and bit 7 is the top pixel of a group. With height
          // 16, i=2 and j=9, the byte index is 4 + 1 = 5 and the mask is 0x80 >> 1 = 0x40.
          data[pi.getHeight() * i / 8 + j / 8] |= (0x80 >> (j % 8));
        }
      }
    }
    pi.setData(data);
    return pi;
  }

  public static PrnImage convertImageH(String path, Options options) throws IOException {
    BufferedImage bi = ImageIO.read(new File(path));
    if (bi == null) {
      throw new IOException("Unsupported image format");
    }

    if (bi.getWidth() > 600) {
      throw new IOException("Width must be in range 1..600px");
    }
    if (bi.getHeight() > 400) {
      throw new IOException("Height must be in range 1..400px");
    }

    PrnImage pi = new PrnImage();
    pi.setWidth(bi.getWidth() + (bi.getWidth() % 8 == 0 ? 0 : 8 - bi.getWidth() % 8));
    pi.setHeight(bi.getHeight() + (bi.getHeight() % 8 == 0 ? 0 : 8 - bi.getHeight() % 8));

    byte[] data = new byte[pi.getWidth() * pi.getHeight() / 8];
    try {
      for (int i = 0; i < pi.getHeight(); i++) {
        for (int j = 0; j < pi.getWidth(); j++) {
          int avgColor = getGray(j, i, bi);
          if (avgColor < 150) {
            // Each row takes width/8 bytes and bit 7 is the leftmost pixel of a group of eight.
            data[pi.getWidth() * i / 8 + j / 8] |= (0x80 >> (j % 8));
          }
        }
      }
    } catch (Exception ex) {
      // Any failure while packing yields null rather than an exception.
      return null;
    }

    pi.setData(data);
    return pi;
  }


  private static int getGray(int i, int j, BufferedImage bi) {
    // Padding coordinates return white, so they never set a bit.
    if (i >= bi.getWidth() || j >= bi.getHeight()) return 0x00FFFFFF;
    int color = bi.getRGB(i, j) & 0x00FFFFFF;
    // Alpha is dropped and gray is 0.3 R + 0.59 G + 0.11 B. Pure red gives 76, which is below 150,
    // so it prints dark.
    return (int) (((color & 0x00FF0000) >> 16) * 0.3 + ((color & 0x0000FF00) >> 8) * 0.59 + (color & 0x000000FF) * 0.11);
  }
}
