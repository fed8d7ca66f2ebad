package ru.torteza.hdw.dev.cashacc;

/**
 * Описание модели купюроприемника: биты возможностей (features из params.properties).
 */
public class CashAcceptorDescriptor {

    private final int features;

    public CashAcceptorDescriptor(int features) {
        this.features = features;
    }
}
