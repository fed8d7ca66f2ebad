/*
 * Turns each validator operation into a data frame for NRIConnection, made of a command byte such
 * as 0x30 for reset or 0x33 for poll followed by its arguments. It also owns the opening and
 * closing of the shared serial port. Most methods hand back the raw reply, while init() and poll()
 * reduce it to a flag or a single byte.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;

public class MDBConnection {

    private SerialPort port;
    private NRIConnection connection;

    public MDBConnection(SerialPort port, Logger log) {
        this.port = port;
        this.connection = new NRIConnection(port, log);
    }

    public boolean init() throws IOException {
        // Sends mode 0x0A and counts it as success only when the first reply byte equals
        // NRIConnection.OK (0x2E).
        return connection.sendModeCmd(0x0A) == NRIConnection.OK;
    }

    public byte[] reset() throws IOException {
        return connection.sendDataCmd(new int[]{0x30});
    }

    public byte[] status() throws IOException {
        return connection.sendDataCmd(new int[]{0x31});
    }

    public byte[] stacker() throws IOException {
        return connection.sendDataCmd(new int[]{0x36});
    }

    public byte[] security(int first, int second) throws IOException {
        return connection.sendDataCmd(new int[]{0x32, first, second});
    }

    public byte[] escrow(boolean flag) throws IOException {
        if (flag) {
            return connection.sendDataCmd(new int[]{0x35, 1});
        }
        return connection.sendDataCmd(new int[]{0x35, 0});
    }

    public byte poll() throws IOException {
        byte result = -1;
        byte[] ret = connection.sendDataCmd(new int[]{0x33});
        // An ACK reply {0x01, 0x00} becomes 0 (no event), and any other reply of two or more bytes
        // yields its second byte. A shorter reply leaves -1, which MDBApi.poll() reports as no
        // answer.
        if (Arrays.equals(ret, NRIConnection.ACK)) {
            result = 0;
        } else if (ret.length >= 2) {
            result = ret[1];
        }
        return result;
    }

    public byte[] billType(int[] mask) throws IOException {
        // The mask is shifted right by one behind the command byte, so {0xFF, 0xFF, 0xFF, 0xFF} is
        // sent as {0x34, 0xFF, 0xFF, 0xFF, 0xFF}.
        int[] send = new int[mask.length + 1];
        send[0] = 0x34;
        for (int i = 1; i < mask.length + 1; ++i) {
            send[i] = mask[i - 1];
        }
        return connection.sendDataCmd(send);
    }

    public byte[] expansion() throws IOException {
        int[] send = new int[]{0x37, 0};
        return connection.sendDataCmd(send);
    }

    public void open() throws IOException {
        port.open();
        // After opening, hardware flow control is switched off and RTS and DTR are driven low.
        port.setFlow(Flow.None);
        port.setRTS(false);
        port.setDTR(false);
    }

    public void close() {
        port.close();
    }
}
