/*
 * Exposes the "Казначей" register's commands by delegating each call to one AtolApi built on the
 * given port. Answers that carry data are converted from AtolResult to TreasurerResult by copying
 * the error code and the data. The type and short-state answers are wrapped in Treasurer-specific
 * classes. Commands that return an int hand back AtolApi's code unchanged. All connection state,
 * including the port and the maximum length, lives in the AtolApi instance.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;
import java.util.Date;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.atol.AtolApi;
import ru.torteza.hardware.device.print.kkm.atol.AtolResult;
import ru.torteza.hardware.device.print.kkm.atol.AtolType;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Команды ККМ "Казначей". ККМ работает по протоколу АТОЛ, команды выполняет AtolApi.
 */
public class TreasurerApi implements SerialDeviceApi {

    /**
     * The only state this class holds. open, close, getPort and the serial parameters all come
     * from this object.
     */
    private final AtolApi api;

    public TreasurerApi(SerialPort port) {
        api = new AtolApi(port);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return api.getAvailableParameters();
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // The device type found by AtolApi is discarded; success reports this class's own type. On
        // failure, a new exception is thrown that names this port and TreasurerKkm, and the
        // original exception is not chained to it.
        try {
            api.look(preferred);
            return getDeviceType();
        } catch (NoSuchDeviceException ex) {
            throw new NoSuchDeviceException("Устройство на порте " + getPort().getName() + " не является " + getDeviceType());
        }
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.TreasurerKkm;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }

    public SerialPort getPort() {
        return api.getPort();
    }

    public void setMaxLen(int maxLen) {
        api.setMaxLen(maxLen);
    }

    public TreasurerShortState getShortState() throws IOException {
        // The short state is taken directly, not wrapped in a result, so there is no error code to
        // check here. A failure can only surface as an IOException.
        return new TreasurerShortState(api.getShortState());
    }

    public TreasurerResult<TreasurerType> getKkmType() throws IOException {
        AtolResult<AtolType> r = api.getKkmType();
        // Null data stays null instead of being wrapped, so callers must check getError before
        // calling getData.
        return new TreasurerResult<TreasurerType>(r.getError(), r.getData() == null ? null : new TreasurerType(r.getData()));
    }

    public TreasurerResult<Date> getDate() throws IOException {
        AtolResult<Date> r = api.getDate();
        return new TreasurerResult<Date>(r.getError(), r.getData());
    }

    public TreasurerResult<Integer> getCheckNumber() throws IOException {
        AtolResult<Integer> r = api.getCheckNumber();
        return new TreasurerResult<Integer>(r.getError(), r.getData());
    }

    public TreasurerResult<byte[]> readTable(int table, int row, int field) throws IOException {
        AtolResult<byte[]> r = api.readTable(table, row, field);
        // The byte array from AtolApi is handed over unchanged.
        return new TreasurerResult<byte[]>(r.getError(), r.getData());
    }

    public int writeTable(int table, int row, int field, byte[] value) throws IOException {
        return api.writeTable(table, row, field, value);
    }

    public int exitMode() throws IOException {
        return api.exitMode();
    }

    public int selectMode(byte mode) throws IOException {
        return api.selectMode(mode);
    }

    public int selectFiscalMemoryMode(String password) throws IOException {
        return api.selectFiscalMemoryMode(password);
    }

    public int reportX() throws IOException {
        return api.reportX();
    }

    public int reportZ() throws IOException {
        return api.reportZ();
    }

    public int putReportsToMemory() throws IOException {
        return api.putReportsToMemory();
    }

    public int printReportsFromMemory() throws IOException {
        return api.printReportsFromMemory();
    }

    public int reportByDates(Date begin, Date end, boolean full) throws IOException {
        return api.reportByDates(begin, end, full);
    }

    public ZReportInfo readZReportInfo() throws IOException {
        return api.readZReportInfo();
    }

    public int openCheck(int type) throws IOException {
        return api.openCheck(type);
    }

    public int registration(long price, long quantity, int section) throws IOException {
        return api.registration(price, quantity, section);
    }

    public int closeCheck(int payType, long sum) throws IOException {
        return api.closeCheck(payType, sum);
    }

    public int cancelCheck() throws IOException {
        return api.cancelCheck();
    }

    public int printText(String text) throws IOException {
        return api.printText(text);
    }

    public int printText(String text, int printer, int font, int flags) throws IOException {
        return api.printText(text, printer, font, flags);
    }

    public int cutPaper(byte type) throws IOException {
        return api.cutPaper(type);
    }

    public int setDateTime(Date date) throws IOException {
        return api.setDateTime(date);
    }
}
