/*
 * Speaks a single-byte protocol to an Online watchdog over a serial port at 19200 baud, 8N1. The
 * constructor fixes the port timeout and the only parameter set. look probes the port with a
 * status query, and each modem command writes one byte. Callers must call open before any command
 * and close afterwards, because the commands never open the port themselves.
 */
package ru.torteza.hardware.device.watchdog.online;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class OnlineApi implements SerialDeviceApi {

    private SerialPort serialPort;
    private SerialParams[] serialParams;
    
    public OnlineApi(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.serialPort = serialPort;
        
        this.serialPort.setTimeout(300);
        
        serialParams = new SerialParams[]{
            new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
        };
    }

    @Override
    public final ru.torteza.io.serial.SerialParams[] getAvailableParameters() {
        return serialParams;
    }

    @Override
    public final DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Returns null on success rather than a device type. With preferred false, or when every
        // parameter set fails to open or to answer the status query, it throws
        // NoSuchDeviceException. The port is closed after each attempt, including the successful
        // one.
        if (preferred) {
            SerialParams[] serials = getAvailableParameters();
            for (SerialParams params : serials) {
                try {
                    serialPort.putParams(params);
                    open();
                    getStatus();
                    return null;
                }
                catch (Exception ex) {
                }
                finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.Online;
    }

    @Override
    public final void open() throws IOException {
        serialPort.open();
        serialPort.setFlow(Flow.None);
    }

    @Override
    public final void close() {
        serialPort.close();
        
    }
    
    public final void turnOffModem() throws IOException {
        serialPort.write((byte)'X');
    }


    public final void turnOnModem() throws IOException {
        serialPort.write((byte)'Y');
    }

    public final int getStatus() throws IOException {
        serialPort.write((byte)0xC0);
        byte answer[] = serialPort.read(1); 
        // старшие три бита ответа должны быть 110
        if (((answer[0] & 0xFF) | 0x1F) == 0xDF) {
            // The byte is sign-extended, so 0xC5 comes back as -59.
            return answer[0];            
        }
        throw new IOException("Неверный формат ответа");
    }
}
