package ru.torteza.hardware.device.print.queue;

/**
 * Тип обрезки бумаги
 *
 */
public enum CutType {

    /**
     * Values run from no cut, through a partial cut, to a full cut.
     */
    None,

    PartialCut,

    FullCut
}
