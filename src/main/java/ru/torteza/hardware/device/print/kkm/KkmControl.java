package ru.torteza.hardware.device.print.kkm;

/**
 * Each check tells whether a Z report should be printed now.
 */
public interface KkmControl {

    /**
     * если невозможно проверить свободное место в памяти и очередь печати
     * не пустая, то возвращаем true, иначе false
     */
    public boolean isPrintZreportWhileBufferIsNotSupported();


    /**
     * Проверка на переполнение памяти ФП
     */
    public boolean isPrintZreportWhileBufferIsFull();

}
