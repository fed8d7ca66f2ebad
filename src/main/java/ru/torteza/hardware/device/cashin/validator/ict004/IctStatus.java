package ru.torteza.hardware.device.cashin.validator.ict004;

/**
 * Ответ купюроприемника ICT-004: байт состояния и, для некоторых состояний, второй байт.
 */
public class IctStatus {

    private final int status;
    private final int subStatus;

    public IctStatus(int status, int subStatus) {
        this.status = status;
        this.subStatus = subStatus;
    }

    public int getStatus() {
        return status;
    }
}
