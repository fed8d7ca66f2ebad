/*
 * STAND-IN: the Iskra fiscal register's protocol is not in the code (only Resources.java of this
 * package exists), so this driver prints nothing. Its status is "not working" and every device
 * call fails with an IOException.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

import java.io.IOException;
import java.util.Date;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.kkm.KkmListener;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Заглушка ККМ Искра: протокола устройства в коде нет.
 */
public class IskraKkm implements Kkm {

    private final DeviceInfo info;

    /**
     * dataFile (the driver's data file) and options are not used by the stand-in.
     */
    public IskraKkm(SerialPort port, String dataFile, KkmOptions options) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        info = new DeviceInfo(DeviceType.IskraKkm);
        info.setPort(port.getName());
    }

    private static IOException notSupported() {
        return new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public void open() throws IOException {
        throw notSupported();
    }

    @Override
    public void init() throws IOException {
        throw notSupported();
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    /**
     * Offline and in error.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        return new PrinterStatus(false, true, false, false);
    }

    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        throw notSupported();
    }

    @Override
    public void printGroup(GroupOperation goperation, RenderData data) throws IOException {
        throw notSupported();
    }

    @Override
    public void print(MoneyCollection iocollection, RenderData data) throws IOException {
        throw notSupported();
    }

    @Override
    public void print(CustomData data, RenderData rnd) throws IOException {
        throw notSupported();
    }

    @Override
    public ReportResult formReportX() throws IOException {
        throw notSupported();
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        throw notSupported();
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        throw notSupported();
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        throw notSupported();
    }

    @Override
    public ReportResult formReportDateRange(Date b, Date e, boolean detailed, String password) throws IOException {
        throw notSupported();
    }

    @Override
    public void addKkmListener(KkmListener kkmListener) {
    }

    @Override
    public void setDefaultValues() throws IOException {
        throw notSupported();
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        return false;
    }

    @Override
    public void correctTime() throws IOException, InterruptedException {
        throw notSupported();
    }

    @Override
    public short nextCheckNumber() {
        return 0;
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }
}
