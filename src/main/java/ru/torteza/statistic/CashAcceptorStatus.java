package ru.torteza.statistic;

import java.io.Serializable;

/**
 * Последнее отправленное на сервер состояние купюроприемника: код ValidatorStatus и флаги.
 * Хранится в справочниках (ReferenceManager), чтобы после перезапуска не слать его повторно.
 */
public class CashAcceptorStatus implements Serializable {

    static final long serialVersionUID = 1L;

    private final int status;
    private final int flags;

    public CashAcceptorStatus(int status, int flags) {
        this.status = status;
        this.flags = flags;
    }

    public int getStatus() {
        return status;
    }

    public int getFlags() {
        return flags;
    }
}
