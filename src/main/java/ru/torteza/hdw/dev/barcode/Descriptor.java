package ru.torteza.hdw.dev.barcode;

/**
 * Описание модели сканера: битовая маска возможностей (features из params.properties).
 */
public class Descriptor {

    private final int features;

    public Descriptor(int features) {
        this.features = features;
    }
}
