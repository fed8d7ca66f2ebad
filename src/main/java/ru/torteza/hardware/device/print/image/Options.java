/*
 * Empty options type accepted by both image conversions; ImageReader passes null.
 */
package ru.torteza.hardware.device.print.image;

public class Options {
}
