/*
 * Lets a script reach the terminal's smart card, card reader, card dispenser, printer and webcam
 * handlers through separate getters.
 */
package ru.torteza.input.model.advanced;

import ru.torteza.input.model.advanced.actions.hdw.CardDispenserHandler;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderHandler;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler;
import ru.torteza.input.model.advanced.actions.hdw.WebcamHandler;

/**
 * Устройства терминала, доступные сценарию; отсутствующее устройство - null.
 */
public interface AdvancedHardwareApi {

    SmartCardHandler getSmartCardHandler();

    CardReaderHandler getCardReaderHandler();

    CardDispenserHandler getCardDispenserHandler();

    /**
     * There is no import for it, so Printer resolves to a type in this package, not to
     * ru.torteza.hdw.dev.printer.Printer.
     */
    Printer getPrinter();

    WebcamHandler getWebcamHandler();
}
