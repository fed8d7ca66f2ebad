package ru.torteza.cash.manager.observer;

/**
 * Наблюдатель за обнаружением наброса (мошенничества) при приеме наличных.
 */
public interface FraudListener {

    /**
     * @param fraudTimeout время блокировки в секундах, может быть null
     */
    void fraudDetected(Integer fraudTimeout);
}
