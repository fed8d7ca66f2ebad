/*
 * Loads a printable logo from templates/logo under the application home. getImage reads logo.png
 * in column-packed form and getImageH reads the named file in row-packed form. IOExceptions are
 * logged to the print logger and produce null, and getImageH also returns null when packing fails.
 */
package ru.torteza.hardware.device.print.image;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.system.util.PathUtils;

public class ImageReader {
  public static PrnImage getImage(DeviceType deviceType, int printWidth) {
    PrnImage image = null;
    try {
      image = ImageConverter.convertImage(PathUtils.getAppHome() + "/templates/logo/logo.png", null);
    } catch (IOException ex) {
      Logger.getLogger("print").error("Error on read image: " + ex.getMessage());
    }
    return image;
  }

  public static PrnImage getImageH(DeviceType deviceType, int printWidth, String name) {
    PrnImage image = null;
    try {
      image = ImageConverter.convertImageH(PathUtils.getAppHome() + "/templates/logo/" + name, null);
    } catch (IOException ex) {
      Logger.getLogger("print").error("Error on read image: " + ex.getMessage());
    }
    return image;
  }
}
