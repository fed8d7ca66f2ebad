package ru.torteza.hardware.device.watchdog;

import java.io.IOException;

import ru.torteza.hardware.device.Device;

/**
 * 
 * Инетерфейс сторожа
 * 
 */
public interface WatchDog extends Device {
    /**
     * Перегружает модем
     * 
     * @throws java.io.IOException при неудачной попытке сброса модема
     */
    void resetModem() throws IOException;

    /**
     * Добавить слушателя
     * @param imp слушатель
     */
    public void addEventListener(EventListener imp);
}
