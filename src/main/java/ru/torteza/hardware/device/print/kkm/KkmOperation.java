package ru.torteza.hardware.device.print.kkm;

/**
 * Идентификатор операции с ККМ
 * Только операции печати и формирования отчетов
 * <p>
 */
public enum KkmOperation {
    /**
     * печать X-отчета
     */
    FormReportX,

    /**
     * печать Z-отчета
     */
    FormReportZ,

    /**
     * печать Z-отчета из памяти ККМ
     */
    FormReportZMem,

    /**
     * печать сервисного отчета
     */
    FormReportZService,

    /**
     * запись Z-отчета в память ККМ
     */
    CloseReportZToMem
}
