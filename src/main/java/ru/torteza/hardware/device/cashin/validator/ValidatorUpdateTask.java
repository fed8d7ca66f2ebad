package ru.torteza.hardware.device.cashin.validator;

/**
 * Задание на обновление
 */
public interface ValidatorUpdateTask {
    /**
     * Held by Validator in updateTask; it takes no arguments and returns no result.
     */
    void update();
}
