/*
 * Lets a cash acceptor driver ask whether a denomination may be taken for this operation, report
 * each accepted note and fraud marker, and add or remove listeners.
 */
package ru.torteza.hdw.dev.cashacc;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;

/**
 * Операция приема наличных, к которой приемник привязан между enable и waitSafeState.
 */
public interface CashInOperation {

    String getToken();

    String getCurrency();

    boolean canAccept(DeviceId deviceId, Denomination denomination);

    void onAccept(DeviceId deviceId, Denomination denomination);

    void onFraudMarker(int markerId);

    void addOperationListener(CashInOperationListener listener);

    void removeOperationListener(CashInOperationListener listener);
}
