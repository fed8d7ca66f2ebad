package ru.torteza.srv.api.cbc;

public enum ActivationResultType {
    Ok, ErrSum, ErrNetwork;

    /**
     * Код результата для web-интерфейса: порядковый номер (Ok = 0).
     */
    public int getCode() {
        return ordinal();
    }
}
