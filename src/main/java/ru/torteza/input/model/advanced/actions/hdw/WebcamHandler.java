/*
 * Webcam contract used by scenarios: open and startVideo report success as a boolean, takePhoto
 * returns a BufferedImage, and each of the five calls can throw HardwareException.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.awt.image.BufferedImage;

/**
 * Веб-камера терминала.
 */
public interface WebcamHandler {

    boolean open() throws HardwareException;

    void close() throws HardwareException;

    boolean startVideo() throws HardwareException;

    void stopVideo() throws HardwareException;

    BufferedImage takePhoto() throws HardwareException;
}
