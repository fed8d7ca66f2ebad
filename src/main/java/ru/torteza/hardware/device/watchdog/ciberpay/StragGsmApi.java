/*
 * Reaches a USB watchdog through native code from the straggsm library, which is loaded when the
 * class is initialised. Subclasses supply the vendor id, the product id and a display name. look
 * and resetModem pass these ids to the native methods. A missing library or class becomes
 * NoSuchDeviceException or IOException. open and close do nothing.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.DeviceApi;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;

public abstract class StragGsmApi implements DeviceApi {

    private short idVendor;
    private short idProduct;
    private Logger log;

    public StragGsmApi(short idVendor, short idProduct) {
        this.idVendor = idVendor;
        this.idProduct = idProduct;
        this.log = Logger.getLogger("watchdog");
    }

    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        try {
            // With preferred false nothing is probed and null is returned, the same result as when
            // the device is found.
            if (preferred && !lookNative(idVendor, idProduct))
                throw new NoSuchDeviceException();
            return null;
        }catch (UnsatisfiedLinkError ex){
            throw new NoSuchDeviceException(ex);
        }catch (NoClassDefFoundError ex){
            throw new NoSuchDeviceException(ex);
        }
    }

    public DeviceType getDeviceType() {
        return DeviceType.StragGSM;
    }

    /**
     * The short ids widen to int when they are passed here.
     */
    private native boolean lookNative(int vendorId, int productId);

    public void open() throws IOException {
    }

    public void close() {
    }

    public void resetModem() throws IOException {
        try{
            resetModemNative(idVendor, idProduct);
        }catch (UnsatisfiedLinkError ex){
            throw new IOException(ex);
        }catch (NoClassDefFoundError ex){
            throw new IOException(ex);
        }
    }

    private native void resetModemNative(int vendorId, int productId) throws IOException;

    public abstract String getName();

    static {
        System.loadLibrary("straggsm");
    }
}
