/*
 * Sends changer commands through an NRIConnection and post-processes the replies. Each public
 * method maps to one fixed command number, some with a parameter or a mask appended, and returns
 * the reply bytes. setup, tubeStatus, poll and both expansion queries pass the reply through clear
 * to unpack it, while reset, coinType and dispence return it unchanged.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;

public class Connection {
    private final NRIConnection connection;

    public Connection(SerialPort serialPort, Logger log) {
        connection = new NRIConnection(serialPort, log);
    }

    public boolean init() throws IOException {
        // Returns true only when the mode command's reply equals NRIConnection.OK. Any other reply
        // gives false rather than an exception.
        return (connection.sendModeCmd(10) == NRIConnection.OK);
    }

    public byte[] reset() throws IOException {
        return connection.sendDataCmd(8);
    }

    public byte[] setup() throws IOException {
        return clear(connection.sendDataCmd(9));
    }

    public byte[] tubeStatus() throws IOException {
        return clear(connection.sendDataCmd(10));
    }

    public byte[] poll() throws IOException {
        return clear(connection.sendDataCmd(11));
    }

    public byte[] coinType(int[] mask) throws IOException {
        // The command number goes first, then the mask values in order, so a four-entry mask
        // becomes a five-int command.
        int[] add = new int[mask.length + 1];
        add[0] = 12;
        System.arraycopy(mask, 0, add, 1, mask.length);
        return connection.sendDataCmd(add);
    }

    public byte[] dispence(int param) throws IOException {
        return connection.sendDataCmd(13, param);
    }

    private byte[] expansion(int subCommand) throws IOException {
        return connection.sendDataCmd(15, subCommand);
    }

    public byte[] expansionIdentification() throws IOException {
        return clear(expansion(0));
    }

    public byte[] expansionDiagnistic() throws IOException {
        return clear(expansion(5));
    }

    public void open() throws IOException {
        connection.open();
    }

    public void close() {
        connection.close();
    }

    /**
     * Удаляем из ответа байты 0x00, не несущие информации
     * @param data - данные, поступившие при ответе
     * @return данные без лишних байтов
     */
    private byte[] clear(byte[] data) {
        if (data == null) {
            return null;
        }
        if (Arrays.equals(data, NRIConnection.ACK)) {
            return data;
        }
        int length = data.length;
        // Unpacking applies only to an even-length reply longer than two bytes whose
        // second-to-last byte is 1. Any other reply is returned as received.
        if ((length <= 2) || ((length % 2) != 0) || (data[length - 2] != 1)) {
            return data;
        } else {
            // Every even-position byte before the last pair must be zero; otherwise the reply is
            // returned whole.
            for (int i = 0; i < length - 2; i += 2) {
                if (data[i] != 0) {
                    // слишком сложный пакет, мы не знаем что там пишут
                    return data;
                }
            }
        }
        // Keeps the odd-position bytes and drops the last pair. For example, {0, 5, 0, 7, 1, 9}
        // has length 6, so res has size 2 and holds {5, 7}.
        byte[] res = new byte[(length / 2) - 1];
        int k = 1;
        for (int i = 0; (i < res.length) && (k < data.length); i++, k += 2) {
            res[i] = data[k];
        }
        return res;
    }
}
