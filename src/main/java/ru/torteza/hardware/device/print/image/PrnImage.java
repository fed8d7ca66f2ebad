package ru.torteza.hardware.device.print.image;

/**
 * Монохромное изображение для принтера: ширина и высота в точках (кратны 8) и упакованные
 * по 8 точек байты.
 */
public class PrnImage {

    private int width;
    private int height;
    private byte[] data;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
