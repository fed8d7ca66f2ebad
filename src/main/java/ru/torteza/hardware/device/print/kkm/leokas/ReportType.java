package ru.torteza.hardware.device.print.kkm.leokas;

/**
 * Тип отчета для команды 0x10: X-отчет, Z-отчет в память, печать Z-отчета из памяти.
 */
public enum ReportType {
    X(0),
    ZReportToMem(1),
    ZReportFromMem(2);

    private final int code;

    private ReportType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
