package ru.torteza.hardware.device;

/**
 * Device class. Its code goes to the server in device statuses, device infos and collections.
 */
public enum DeviceClass {
    PosPrinter(0),
    CashAcceptor(1),
    FiscalPrinter(2),
    CoinAcceptor(3),
    Hopper(4),
    CashDispenser(5),
    CardDispenser(6),
    WatchDog(7),
    Modem(8),
    ProximityReader(9),
    BarcodeScanner(10),
    PresentDispenser(11),
    IppPrinter(12),
    RemotePrinter(13),
    Display(14);

    private final short code;

    private DeviceClass(int code) {
        this.code = (short) code;
    }

    public Short getCode() {
        return code;
    }

    /**
     * @return null when no class has this code
     */
    public static DeviceClass getValueByCode(short code) {
        for (DeviceClass dc : values()) {
            if (dc.code == code) {
                return dc;
            }
        }
        return null;
    }
}
