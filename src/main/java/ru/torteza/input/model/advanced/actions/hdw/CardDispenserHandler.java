package ru.torteza.input.model.advanced.actions.hdw;

/**
 * Диспенсер карт: выдать карту; выдать карту, прочитав с нее штрихкод (значение должно
 * совпасть с regex).
 */
public interface CardDispenserHandler {

    void dispense() throws HardwareException;

    String dispenseBarcode(String regex) throws HardwareException;
}
