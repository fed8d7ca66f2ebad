/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the details of a transfer (field key to value).
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

public class OperationData {

    private final Map<String, String> data;

    public OperationData(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
