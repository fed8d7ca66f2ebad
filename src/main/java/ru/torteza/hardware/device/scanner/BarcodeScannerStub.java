/*
 * Scanner that never produces data: it only reports a VoidScanner DeviceInfo on construction and
 * ignores both listener setters.
 */
package ru.torteza.hardware.device.scanner;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;

public class BarcodeScannerStub extends BarcodeScanner {

    public BarcodeScannerStub(DeviceInfoListener listener) {
        // A null listener is accepted here, unlike in the real scanners' constructors.
        if (listener != null) {
            DeviceInfo info = new DeviceInfo(DeviceType.VoidScanner);
            listener.onDeviceInfo(info);
        }
    }

    @Override
    public void setListener(BarcodeScannerListener listener) {
        /* Do nothing */
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
        /* Do nothing */
    }

}
