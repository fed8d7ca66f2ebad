package ru.torteza.hardware.device.print.kkm.treasurer;

import ru.torteza.hardware.device.print.kkm.atol.AtolType;

/**
 * Тип устройства (протокол АТОЛ): модель и наименование.
 */
public class TreasurerType extends AtolType {

    public TreasurerType(AtolType type) {
        super(type.getModel(), type.getName());
    }
}
