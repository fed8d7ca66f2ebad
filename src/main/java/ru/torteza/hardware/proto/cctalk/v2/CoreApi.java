/*
 * Offers the basic device commands over one serial port. The constructor builds a Connection to
 * address dest and a CorePlusApi that shares it, so both send through the same port. open must
 * come before any command, and close releases the port. Each command sends a fixed header through
 * Connection.sendMessage, inheriting its retries and NAK/BUSY exceptions. Text replies are decoded
 * with the platform default charset.
 */
package ru.torteza.hardware.proto.cctalk.v2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/***
 * Набор функций, которые необходимо и достаточно выполнять при работе с устройством
 */
public class CoreApi {

    protected SerialPort port;
    protected Logger log;
    /**
     * Used only to build the Connection; commands go to the Connection's address.
     */
    private int dest;

    protected Connection conn;


    private CorePlusApi corePlusApi;

    public CoreApi(SerialPort port, Logger log, int dest) {
        if (port == null)
            throw new NullPointerException("SerialPort");
        if (log == null)
            throw new NullPointerException("Logger");
        this.port = port;
        this.log = log;
        this.dest = dest;
        conn = new Connection(port,dest);
        corePlusApi = new CorePlusApi(conn, log);
    }

    /**
     * Открыть порт
     */
    public void open() throws IOException {
        port.open();
    }

    /**
     * Закрыть порт
     */
    public void close() {
        port.close();
    }

    /**
     * Запрос на подтверждение работоспособности шины
     */
    public void simplePoll() throws IOException, NakException, BusyException {
        // The reply data is discarded; returning normally means a checked reply arrived without
        // NAK or BUSY.
        conn.sendMessage(0xFE);
    }

    /**
     * Запрос идентификации изготовителя
     */
    public String requestManufacterId() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xF6);
        // A reply with no data bytes gives an empty string.
        return new String(data);
    }

    /**
     * Запрос на получение текстового идентификатора категории устройства
     */
    public String requestEquipmentCategoryId() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xF5);
        return new String(data);
    }

    /***
     * Запросить код продукта
     * @return string
     */
    public String requestProductCode() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xF4);
        return new String(data);
    }

    /***
     * Запросить код версии оборудования
     * @return string
     */
    public String requestBuildCode() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(0xC0);
        return new String(data);

    }

    public CorePlusApi getCorePlusApi() {
        return corePlusApi;
    }

    public byte[] readDataBlock(int blockNo) throws IOException, NakException, BusyException {
        // The block number travels as a one-element payload built by conv.
        return conn.sendMessage(0xD7, conv(blockNo));

    }

    protected byte[] conv(int value) {
        return new byte[]{BU.c(value)};
    }

    protected byte[] conv(int first, int second) {
        return new byte[]{BU.c(first), BU.c(second)};
    }

}
