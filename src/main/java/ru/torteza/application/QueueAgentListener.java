package ru.torteza.application;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Gets the payments and collections a queue agent has just sent.
 */
public interface QueueAgentListener {
    void onPaymentsInfo(Operation[] operations, GroupOperation[] groupOperations, MoneyCollection[] moneyCollections);
}
