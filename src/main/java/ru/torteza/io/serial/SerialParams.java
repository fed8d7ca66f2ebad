/*
 * Holds serial port settings that cannot change after construction: speed, data bits, stop bits
 * and parity; the one-argument constructor gives the common 8N1 setup.
 */
package ru.torteza.io.serial;

/**
 * Параметры последовательного порта: скорость, биты данных, стоповые биты, чётность.
 */
public class SerialParams {

    private final int speed;

    private final DataBits dataBits;

    private final StopBits stopBits;

    private final Parity parity;

    /**
     * Скорость speed, 8 бит данных, 1 стоповый бит, без чётности.
     */
    public SerialParams(int speed) {
        this(speed, DataBits.Eight, StopBits.One, Parity.None);
    }

    public SerialParams(int speed, DataBits dataBits, StopBits stopBits, Parity parity) {
        // The three enum values must not be null because toString reads them; speed is not
        // checked.
        if (dataBits == null || stopBits == null || parity == null) {
            throw new IllegalArgumentException("Нуждаюсь в dataBits, stopBits и parity");
        }
        this.speed = speed;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public int getSpeed() {
        return speed;
    }

    public DataBits getDataBits() {
        return dataBits;
    }

    public StopBits getStopBits() {
        return stopBits;
    }

    public Parity getParity() {
        return parity;
    }

    /**
     * Например "9600 8N1".
     */
    @Override
    public String toString() {
        // Built from the data-bit code, the first letter of the parity name and the stop-bit code:
        // 9600 with Eight, Even and One gives "9600 8E1".
        return speed + " " + dataBits.getCode() + parity.name().charAt(0) + stopBits.getCode();
    }
}
