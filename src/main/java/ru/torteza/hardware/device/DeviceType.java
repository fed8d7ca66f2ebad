/*
 * Catalogue of supported device types, each fixed to one DeviceClass and an active flag given in
 * its constructor. getByDeviceClass walks values() and keeps the types whose class matches,
 * optionally only the active ones, so the list it returns follows the order of the constants
 * below. getName returns the constant's own identifier.
 */
package ru.torteza.hardware.device;

import java.util.LinkedList;
import java.util.List;

/**
 * Device type. Scanner tries the types in declaration order. A type is active when ApiFactory
 * builds a probe for it on some port; inactive ones (stubs, types that only a found probe reports,
 * devices with no probe) are not tried by Scanner and not offered by the configurator.
 */
public enum DeviceType {
    /**
     * Reordering constants changes values(), ordinal() and the lists getByDeviceClass returns;
     * renaming one changes what getName() returns.
     */
    GenericPosPrinter(DeviceClass.PosPrinter, true),
    GenericPosPrinterDdc(DeviceClass.PosPrinter, true),
    ShtrihPrinter(DeviceClass.PosPrinter, true),
    ShtrihKkm(DeviceClass.FiscalPrinter, true),
    PayonlineKkm(DeviceClass.FiscalPrinter, true),
    RpSystemKkm(DeviceClass.FiscalPrinter, true),
    CitizenPpu232(DeviceClass.PosPrinter, true),
    CitizenPpu700(DeviceClass.PosPrinter, true),
    CitizenCTS2000(DeviceClass.PosPrinter, true),
    CustomVkp80(DeviceClass.PosPrinter, true),
    CustomTg2480(DeviceClass.PosPrinter, true),
    CitizenCbm1000(DeviceClass.PosPrinter, true),
    Swecoin2000(DeviceClass.PosPrinter, true),
    GeBE(DeviceClass.PosPrinter, true),
    GeBE2(DeviceClass.PosPrinter, true),
    GP58CA(DeviceClass.PosPrinter, true),
    YarusPrinter(DeviceClass.PosPrinter, true),
    Sapfir(DeviceClass.WatchDog, true),
    AtolPrinter(DeviceClass.PosPrinter, true),
    AtolKkm(DeviceClass.FiscalPrinter, true),
    SCH2Hopper(DeviceClass.Hopper, true),
    Ccnet(DeviceClass.CashAcceptor, true),
    LeokasKkm(DeviceClass.FiscalPrinter, true),
    TreasurerPrinter(DeviceClass.PosPrinter, true),
    ItlValidator(DeviceClass.CashAcceptor, true),
    SmartPayout(DeviceClass.CashAcceptor, true),
    TfaKkm(DeviceClass.FiscalPrinter, true),
    HelpMicroKkm(DeviceClass.FiscalPrinter, true),
    DatecsKkm(DeviceClass.FiscalPrinter, true),
    /**
     * HelpMicroPrinter is inactive although it sits among active types, so
     * getByDeviceClass(PosPrinter, true) skips it.
     */
    HelpMicroPrinter(DeviceClass.PosPrinter, false),
    TreasurerKkm(DeviceClass.FiscalPrinter, true),
    IskraPrinter(DeviceClass.PosPrinter, true),
    IskraKkm(DeviceClass.FiscalPrinter, true),
    ComepayPrinter(DeviceClass.PosPrinter, true),
    ComepayKkm(DeviceClass.FiscalPrinter, true),
    SysfutureAv268(DeviceClass.PosPrinter, true),
    /**
     * Inactive, yet CashInFactory builds a driver for it without needing a serial port.
     */
    ValidatorStub(DeviceClass.CashAcceptor, false),
    MicroemProximityReader(DeviceClass.ProximityReader, true),
    Osmp(DeviceClass.WatchDog, true),
    StarLinePrinter(DeviceClass.PosPrinter, true),
    IPI1120E(DeviceClass.PosPrinter, true),
    GenericModem(DeviceClass.Modem, true),
    SnbcT080(DeviceClass.PosPrinter, true),
    Hwasung(DeviceClass.PosPrinter, true),
    Ict004(DeviceClass.CashAcceptor, true),
    Id003(DeviceClass.CashAcceptor, true),
    Ebds(DeviceClass.CashAcceptor, true),
    SmartHopper(DeviceClass.Hopper, true),
    EU9Coin(DeviceClass.CoinAcceptor, true),
    CurrenzaC2(DeviceClass.CoinAcceptor, true),
    MeiCF7000(DeviceClass.CoinAcceptor, true),
    MetrologicScanner(DeviceClass.BarcodeScanner, true),
    CCTalkCoin(DeviceClass.CoinAcceptor, true),
    Karat1(DeviceClass.WatchDog, true),
    Karat2(DeviceClass.WatchDog, true),
    Cvd300(DeviceClass.CardDispenser, true),
    Online(DeviceClass.WatchDog, true),
    Avangard(DeviceClass.WatchDog, true),
    Crt530(DeviceClass.CardDispenser, true),
    Crt571(DeviceClass.CardDispenser, true),
    /**
     * CdmStub is active, unlike the other types named as stubs.
     */
    CdmStub(DeviceClass.CashDispenser, true),
    Avangard2(DeviceClass.WatchDog, true),
    TorteZa(DeviceClass.WatchDog, true),
    Puloon4000(DeviceClass.CashDispenser, true),
    Puloon2000(DeviceClass.CashDispenser, true),
    SimpleRTS(DeviceClass.WatchDog, true),
    Alarm(DeviceClass.WatchDog, true),
    LDog(DeviceClass.WatchDog, true),
    Mdb(DeviceClass.CashAcceptor, true),
    GPT22(DeviceClass.CashAcceptor, true),
    Epson500(DeviceClass.PosPrinter, true),
    /**
     * From ShtrihFrkKkm to the end of the list, every constant is inactive.
     */
    ShtrihFrkKkm(DeviceClass.FiscalPrinter, false),
    YarusKkm(DeviceClass.FiscalPrinter, false),
    TfaPrinter(DeviceClass.PosPrinter, false),
    LeokasPrinter(DeviceClass.PosPrinter, false),
    PosPrinterStub(DeviceClass.PosPrinter, false),
    /**
     * IppPrinter is the only type of DeviceClass.IppPrinter.
     */
    IppPrinter(DeviceClass.IppPrinter, false),
    SspValidator(DeviceClass.CashAcceptor, false),
    NV200(DeviceClass.CashAcceptor, false),
    ValidatorStub2(DeviceClass.CashAcceptor, false),
    ValidatorStubManual(DeviceClass.CashAcceptor, false),
    Software(DeviceClass.WatchDog, false),
    External(DeviceClass.WatchDog, false),
    StragGSM(DeviceClass.WatchDog, false),
    Platix(DeviceClass.WatchDog, false),
    LeaderCandy(DeviceClass.PresentDispenser, false),
    RosanProximityReader(DeviceClass.ProximityReader, false),
    MetrologicScannerText(DeviceClass.BarcodeScanner, false),
    CinoScanner(DeviceClass.BarcodeScanner, false),
    KeyboardScanner(DeviceClass.BarcodeScanner, false),
    VoidScanner(DeviceClass.BarcodeScanner, false);

    /**
     * Fixed per constant; getByDeviceClass compares it by identity.
     */
    private final DeviceClass deviceClass;
    private final boolean active;

    /**
     * Reachable only from the constant list, so deviceClass and active never change after class
     * loading.
     */
    private DeviceType(DeviceClass deviceClass, boolean active) {
        this.deviceClass = deviceClass;
        this.active = active;
    }

    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Same as name(), so DeviceType.valueOf(type.getName()) returns the same constant.
     */
    public String getName() {
        return name();
    }

    /**
     * Types of the given class in declaration order; with onlyActive, the active ones only.
     */
    public static List<DeviceType> getByDeviceClass(DeviceClass deviceClass, boolean onlyActive) {
        // A new list on each call; a class no type has, or null, gives an empty list.
        List<DeviceType> result = new LinkedList<DeviceType>();
        for (DeviceType type : values()) {
            // Example: CashAcceptor with onlyActive true gives Ccnet, ItlValidator, SmartPayout,
            // Ict004, Id003, Ebds, Mdb, GPT22; with false, ValidatorStub, SspValidator, NV200,
            // ValidatorStub2 and ValidatorStubManual are merged in at their declaration positions.
            if (type.deviceClass == deviceClass && (!onlyActive || type.active)) {
                result.add(type);
            }
        }
        // Coin acceptors come back as EU9Coin, CurrenzaC2, MeiCF7000, CCTalkCoin whatever
        // onlyActive is, because all four are active.
        return result;
    }
}
