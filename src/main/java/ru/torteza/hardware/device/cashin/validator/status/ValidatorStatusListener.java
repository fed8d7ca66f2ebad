/*
 * Callback that receives each validator status change.
 */
package ru.torteza.hardware.device.cashin.validator.status;

public interface ValidatorStatusListener {
    void update(ValidatorStatus status);
}
