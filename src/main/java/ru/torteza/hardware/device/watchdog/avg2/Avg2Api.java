/*
 * Drives a watchdog board over a serial port. Each command method sends a one-byte command code
 * through Connection with no data and returns the first byte of the reply payload. The port runs
 * at 9600 baud, 8 data bits, one stop bit and no parity. Callers must call open before a command
 * and close after it. look does this itself for each parameter set while probing.
 */
package ru.torteza.hardware.device.watchdog.avg2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;

public class Avg2Api implements SerialDeviceApi {

    public static final int ACK = 0377;
    private SerialPort port;
    private Connection conn;
    private SerialParams[] params;

    public Avg2Api(SerialPort port, Logger log) {
        if (port == null)
            throw new NullPointerException("Port is not set");
        this.port = port;
        this.conn = new Connection(port, log);
        // Only one parameter set is offered, so look probes the port once.
        this.params = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    public int reboot() throws IOException {
        // Command codes are octal literals. The first payload byte of the reply is the byte right
        // after the frame's length field.
        byte[] res = conn.send(0002, null);
        return BU.c(res[0]);

    }

    public int pingPc() throws IOException {
        byte[] res = conn.send(0004, null);
        return BU.c(res[0]);
    }

    public int pcPowerOff() throws IOException {
        byte[] res = conn.send(0003, null);
        return BU.c(res[0]);
    }

    public int modemPowerOff() throws IOException {
        byte[] res = conn.send(0007, null);
        return BU.c(res[0]);
    }

    public int modemPowerOn() throws IOException {
        byte[] res = conn.send(0006, null);
        return BU.c(res[0]);
    }

    public int getState() throws IOException {
        byte[] res = conn.send(0001, null);
        // Prints the raw payload to standard output before returning its first byte.
        System.out.println(BU.toString(res));
        return BU.c(res[0]);
    }


    public SerialParams[] getAvailableParameters() {
        return params;
    }

    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Probing succeeds as soon as getState gets a valid answer, and look then returns null.
        // Any exception moves on to the next parameter set. With preferred false no probe is made
        // and the exception is thrown at once.
        if (preferred)
            for (SerialParams p : getAvailableParameters())
                try {
                    port.putParams(p);
                    open();
                    getState();
                    return null;
                } catch (Exception e) {
                    // no answer with these parameters, try the next set
                } finally {
                    // This also runs after the return, so the port is closed after every probe,
                    // whether it succeeded or not.
                    close();
                }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    public DeviceType getDeviceType() {
        return DeviceType.Avangard2;
    }
}
