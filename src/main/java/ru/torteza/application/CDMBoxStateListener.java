/*
 * Forwards cash dispenser box state changes to the server connection: each change becomes a
 * BoxStatus stamped with the current time and is sent through the client interface at once.
 */
package ru.torteza.application;

import java.util.Date;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hdw.dev.cashdisp.BoxState;
import ru.torteza.hdw.dev.cashdisp.BoxStateListener;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ws.stub.BoxStatus;

public class CDMBoxStateListener implements BoxStateListener{

    private ClientInterface clientInterface;

    public CDMBoxStateListener(ClientInterface clientInterface){
        this.clientInterface = clientInterface;
    }

    @Override
    public void onChange(int boxNumber, BoxState boxState) {
        BoxStatus bst= new BoxStatus();
        // The cast to short wraps box numbers outside the short range; the device number is always
        // sent as 0.
        bst.setBoxNumber((short)boxNumber);
        bst.setDate(new Date());
        bst.setDeviceClass(DeviceClass.CashDispenser.getCode());
        bst.setDeviceNumber((short)0);
        bst.setStatus(boxState.getState());
        clientInterface.sendDispenserBoxStatus(bst);
    }
}
