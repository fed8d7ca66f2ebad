/*
 * Printable that receives printer options, a print width in millimetres and the text before a job
 * prints it.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.print.Printable;

public interface IppPrintable extends Printable {
  void init(IppPrinterOptions options, int printWidth, String text);
}
