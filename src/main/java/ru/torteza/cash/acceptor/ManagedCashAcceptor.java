package ru.torteza.cash.acceptor;

/**
 * Приемник наличных под управлением CashManager: менеджер передает ему хранилище, в которое
 * приемник зачисляет принятые номиналы.
 */
public abstract class ManagedCashAcceptor implements CashAcceptor {

    /** Хранилище, null пока приемник не подключен к менеджеру. */
    protected CashStorage cashStorage;

    public void setCashStorage(CashStorage cashStorage) {
        this.cashStorage = cashStorage;
    }

    /** Дополнительного времени на прием нет. */
    @Override
    public int getExtraTimeout() {
        return 0;
    }

    /** Ручного управления нет. */
    @Override
    public DriverControl getDriverControl() {
        return null;
    }
}
