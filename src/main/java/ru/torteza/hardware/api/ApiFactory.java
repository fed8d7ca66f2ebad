/*
 * Maps a DeviceType and an already-obtained port to the driver object that handles that device
 * over that port. Three static createDeviceApi overloads split the work by port kind: serial,
 * parallel and USB. Each is a single switch on the type. Some cases construct a driver directly.
 * Others wrap a low-level printer driver in SerialPrinterApi, ParallelPrinterApi or UsbPrinterApi,
 * together with the DeviceType that wrapper is given. A type a port kind has no case for reaches
 * the default branch and yields null, so callers have to treat null as "not supported on this
 * port".
 */
package ru.torteza.hardware.api;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.coin.cctalk.ccTalkApi;
import ru.torteza.hardware.device.cashin.coin.eu.EU9Api;
import ru.torteza.hardware.device.cashin.coin.mei.MeiMDBApi;
import ru.torteza.hardware.device.cashin.coin.nriC2.CurenzaApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ebds.EbdsApi;
import ru.torteza.hardware.device.cashin.validator.gpt22.Gpt22Api;
import ru.torteza.hardware.device.cashin.validator.ict004.Ict004Api;
import ru.torteza.hardware.device.cashin.validator.id003.Id003Api;
import ru.torteza.hardware.device.cashin.validator.itl.AppNv200Api;
import ru.torteza.hardware.device.cashin.validator.mdb.MDBApi;
import ru.torteza.hardware.device.cdm.CdmStub;
import ru.torteza.hardware.device.cdm.Puloon2000;
import ru.torteza.hardware.device.cdm.Puloon4000;
import ru.torteza.hardware.device.cvd.Crt530Api;
import ru.torteza.hardware.device.cvd.Crt571Api;
import ru.torteza.hardware.device.cvd.Cvd300Api;
import ru.torteza.hardware.device.hopper.sch2.Sch2Api;
import ru.torteza.hardware.device.hopper.smart.AppSmartHopperApi;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.hardware.device.print.kkm.atol.AtolApi;
import ru.torteza.hardware.device.print.kkm.atol.AtolPrinter;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayApi;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayPrinter;
import ru.torteza.hardware.device.print.kkm.datecs.DatecsApi;
import ru.torteza.hardware.device.print.kkm.helpmicro.HelpMicroApi;
import ru.torteza.hardware.device.print.kkm.iskra.IskraApi;
import ru.torteza.hardware.device.print.kkm.iskra.IskraPrinter;
import ru.torteza.hardware.device.print.kkm.leokas.LeoApi;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihPrinter;
import ru.torteza.hardware.device.print.kkm.tfa.TfaApi;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerApi;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerPrinter;
import ru.torteza.hardware.device.print.kkm.yarus.YarusPrinter;
import ru.torteza.hardware.device.print.posprinter.api.ParallelPrinterApi;
import ru.torteza.hardware.device.print.posprinter.api.SerialPrinterApi;
import ru.torteza.hardware.device.print.posprinter.api.UsbPrinterApi;
import ru.torteza.hardware.device.print.posprinter.drv.Av268Api_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCTS2000Api_bd;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCTS2000Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCbm1000_bd;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCbm1000_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenPpu232Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenPpu700Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenPpu700Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.CustomTg2480Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomTg2480Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.CustomVkp80Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomVkp80Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.Epson500Api_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.GeBE;
import ru.torteza.hardware.device.print.posprinter.drv.GenericPrinterApi2_bd;
import ru.torteza.hardware.device.print.posprinter.drv.GenericPrinterApi2_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.Hwasung_bd;
import ru.torteza.hardware.device.print.posprinter.drv.IPI1120EPrinter_com;
import ru.torteza.hardware.device.print.posprinter.drv.IctGP58CA;
import ru.torteza.hardware.device.print.posprinter.drv.SnbcT080_bd;
import ru.torteza.hardware.device.print.posprinter.drv.StarLinePrinterApi_bd;
import ru.torteza.hardware.device.print.posprinter.drv.StarLinePrinterApi_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.Swecoin2000Api_bd;
import ru.torteza.hardware.device.print.posprinter.drv.Swecoin2000Api_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.ddc.GenericPrinterApi2_bd_ddc;
import ru.torteza.hardware.device.print.posprinter.drv.ddc.GenericPrinterApi2_lpt_ddc;
import ru.torteza.hardware.device.proximity.microem.MicroemApi;
import ru.torteza.hardware.device.scanner.metrologic.MetroLogicApi;
import ru.torteza.hardware.device.watchdog.alarm.AlarmApi;
import ru.torteza.hardware.device.watchdog.avangard.AvangardApi;
import ru.torteza.hardware.device.watchdog.avg2.Avg2Api;
import ru.torteza.hardware.device.watchdog.karat.Karat1Api;
import ru.torteza.hardware.device.watchdog.karat.Karat2Api;
import ru.torteza.hardware.device.watchdog.ldog.LDogApi;
import ru.torteza.hardware.device.watchdog.online.OnlineApi;
import ru.torteza.hardware.device.watchdog.osmp.OsmpApi;
import ru.torteza.hardware.device.watchdog.sapfir.SapfirApi;
import ru.torteza.hardware.device.watchdog.simple.SimpleApi;
import ru.torteza.hardware.device.watchdog.torteza.TorteZaApi;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

/**
 * Holds no state and has only static methods; each non-null result is a newly constructed object
 * bound to the port it was given.
 */
public class ApiFactory {
    /**
     * Serial overload. The declared SerialDeviceApi return type forces every class built here to
     * implement that interface, so each result also offers getAvailableParameters. It returns null
     * for HelpMicroPrinter, ValidatorStub and any type without a case, e.g. Epson500, which only
     * the parallel overload handles. A null deviceType makes the enum switch throw
     * NullPointerException.
     */
    public static SerialDeviceApi createDeviceApi(DeviceType deviceType, SerialPort port) {
        switch (deviceType) {
            // This is the generic printer path: the low-level _bd driver is wrapped in
            // SerialPrinterApi. The null second argument means no explicit list of serial settings
            // is passed, unlike the GeBE, GP58CA and SysfutureAv268 cases below.
            case GenericPosPrinter:
                return new SerialPrinterApi(port, null, new GenericPrinterApi2_bd(port), DeviceType.GenericPosPrinter);

            case GenericPosPrinterDdc:
                return new SerialPrinterApi(port, null, new GenericPrinterApi2_bd_ddc(port), DeviceType.GenericPosPrinterDdc);

            case ShtrihPrinter:
                return new SerialPrinterApi(port, null, new ShtrihPrinter(port), DeviceType.ShtrihPrinter);

            // The Kkm types use a dedicated Api class from a proto or kkm package instead of the
            // SerialPrinterApi wrapper, so ShtrihPrinter and ShtrihKkm lead to different objects
            // on the same port.
            case ShtrihKkm:
                return new ru.torteza.hardware.proto.shtihm.Api(port);

            case PayonlineKkm:
                return new ru.torteza.hardware.proto.payonline.Api(port);

            case RpSystemKkm:
                return new ru.torteza.hardware.device.print.kkm.rpsytem.Api(port);

            // These printer drivers are themselves SerialDeviceApi implementations and are
            // returned without a wrapper.
            case CitizenPpu232:
                return new CitizenPpu232Printer_com(port);

            case CitizenPpu700:
                return new CitizenPpu700Printer_com(port);

            case CitizenCTS2000:
                return new CitizenCTS2000Printer_com(port);

            case CustomVkp80:
                return new CustomVkp80Printer_com(port);

            case CustomTg2480:
                return new CustomTg2480Printer_com(port);

            case CitizenCbm1000:
                // CitizenCbm1000 and Swecoin2000 follow the generic pattern of a _bd driver in
                // SerialPrinterApi with no settings list, while the parallel overload pairs both
                // types with _lpt driver classes instead.
                return new SerialPrinterApi(port, null, new CitizenCbm1000_bd(port), DeviceType.CitizenCbm1000);

            case Swecoin2000:
                return new SerialPrinterApi(port, null, new Swecoin2000Api_bd(port), DeviceType.Swecoin2000);

            // GeBE and GeBE2 share one branch, and the boolean handed to the GeBE driver is true
            // only for GeBE2; for example, deviceType GeBE gives false. The array lists two
            // candidate settings, both with 8 data bits, one stop bit and no parity, at 57600 and
            // 115200 baud.
            case GeBE:
            // The braces keep this paramsArray local to its case, so the same name can be declared
            // again in GP58CA and in the unbraced SysfutureAv268 case further down.
            case GeBE2: {
                SerialParams[] paramsArray = {new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};
                return new SerialPrinterApi(port, paramsArray, new GeBE(port, deviceType == DeviceType.GeBE2), DeviceType.GeBE);
            }

            case GP58CA: {
                // Only one setting is offered here, and unlike the other lists it uses even
                // parity: 9600 baud, 8 data bits, one stop bit.
                SerialParams[] paramsArray = {new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)};
                return new SerialPrinterApi(port, paramsArray, new IctGP58CA(port), DeviceType.GP58CA);
            }

            case YarusPrinter:
                return new SerialPrinterApi(port, null, new YarusPrinter(port), DeviceType.YarusPrinter);

            case Sapfir:
                return new SapfirApi(port);
            // AtolPrinter and AtolKkm on one port lead to different objects: a printer driver
            // wrapped in SerialPrinterApi versus AtolApi used directly.
            case AtolPrinter:
                return new SerialPrinterApi(port, null, new AtolPrinter(port, null), DeviceType.AtolPrinter);
            case AtolKkm:
                return new AtolApi(port);

            // Validator, coin, hopper, watchdog, card and scanner drivers are built only by this
            // serial overload; the parallel and USB overloads have no case for them and return
            // null.
            case SCH2Hopper:
                return new Sch2Api(port);

            case Ccnet:
                return new CcnetApi(port);

            case LeokasKkm:
                return new LeoApi(port);

            case TreasurerPrinter:
                return new SerialPrinterApi(port, null, new TreasurerPrinter(port, null), DeviceType.TreasurerPrinter);

            // ItlValidator and SmartPayout are both served by the same AppNv200Api class, and
            // nothing that tells the two apart is passed to it.
            case ItlValidator:
                return new AppNv200Api(port);

            case SmartPayout:
                return new AppNv200Api(port);

            case TfaKkm:
                return new TfaApi(port);

            case HelpMicroKkm:
                return new HelpMicroApi(port);

            case DatecsKkm:
                return new DatecsApi(port);

            // HelpMicroPrinter has a case but no serial driver, so it returns null just like an
            // unknown type, while HelpMicroKkm above does get HelpMicroApi.
            case HelpMicroPrinter:
                return null;

            case TreasurerKkm:
                return new TreasurerApi(port);

            case IskraPrinter:
                return new SerialPrinterApi(port, null, new IskraPrinter(port, null), DeviceType.IskraPrinter);

            case IskraKkm:
                return new IskraApi(port, null);

            case ComepayPrinter:
                return new SerialPrinterApi(port, null, new ComepayPrinter(port), DeviceType.ComepayPrinter);

            case ComepayKkm:
                return new ComepayApi(port);

            // Because this case has no braces, paramsArray is scoped to the rest of the switch
            // block. It offers a single setting: 115200 baud, 8 data bits, one stop bit, no
            // parity.
            case SysfutureAv268:
                SerialParams[] paramsArray = new SerialParams[]{new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};
                return new SerialPrinterApi(port, paramsArray, new Av268Api_com(port), DeviceType.SysfutureAv268);

            // ValidatorStub likewise yields null here, so a caller gets no object to open for it.
            case ValidatorStub:
                return null;

            case MicroemProximityReader:
                return new MicroemApi(port);

            case Osmp:
                return new OsmpApi(port);
            case StarLinePrinter:
                return new SerialPrinterApi(port, null, new StarLinePrinterApi_bd(port), DeviceType.StarLinePrinter);

            case IPI1120E:
                return new IPI1120EPrinter_com(port);

            case GenericModem:
                return new GenericModemApi(port);

            case SnbcT080:
                return new SerialPrinterApi(port, null, new SnbcT080_bd(port), DeviceType.SnbcT080);
            case Hwasung:
                return new SerialPrinterApi(port, null, new Hwasung_bd(port), DeviceType.Hwasung);

            case Ict004:
                return new Ict004Api(port);
            case Id003:
                return new Id003Api(port);

            case Ebds:
                return new EbdsApi(port);

            case SmartHopper:
                return new AppSmartHopperApi(port);

            case EU9Coin:
                // These coin drivers, like IskraApi and the Atol, Treasurer and Iskra printer
                // drivers above, take a second constructor argument that is passed as null.
                return new EU9Api(port, null);

            case CurrenzaC2:
                return new CurenzaApi(port, null);
            case MeiCF7000:
                return new MeiMDBApi(port, null);

            case MetrologicScanner:
                return new MetroLogicApi(port);

            case CCTalkCoin:
                return new ccTalkApi(port);

            case Karat1:
                return new Karat1Api(port);

           case Karat2:
               return new Karat2Api(port);

            case Cvd300:
                return new Cvd300Api(port);
            case Online:
                return new OnlineApi(port);

            case Avangard:
                return new AvangardApi(port);

            case Crt530:
                return new Crt530Api(port);

            case Crt571:
                return new Crt571Api(port);
            case CdmStub:
                return new CdmStub(port);

            case Avangard2:
                // Logger.getLogger returns the one log4j logger registered under a given name. As
                // a result, every Avangard2 driver shares the "watchdog" logger, and the Mdb and
                // GPT22 drivers below share the "cashin" logger.
                return new Avg2Api(port,  Logger.getLogger("watchdog"));

            case TorteZa:
                return new TorteZaApi(port);

            case Puloon4000:
                return new Puloon4000(port);

            case Puloon2000:
                return new Puloon2000(port);

            case SimpleRTS:
                return new SimpleApi(port);

            case Alarm:
                return new AlarmApi(port);

            case LDog:
                return new LDogApi(port);

            case Mdb:
                return new MDBApi(port, Logger.getLogger("cashin"));
            case GPT22:
                return new Gpt22Api(port, Logger.getLogger("cashin"));
            // Types with no serial case, such as Epson500, end here with null.
            default:
                return null;
        }
    }
    /**
     * Parallel overload. Only six printer types are handled, each wrapped in ParallelPrinterApi
     * around an _lpt driver. No settings list is passed, since a parallel port has no baud rate or
     * parity. Every other type, including all the non-printer types the serial overload knows,
     * returns null.
     */
    public static DeviceApi createDeviceApi(DeviceType deviceType, ParallelPort port) {
        switch (deviceType) {
            case GenericPosPrinter:
                return new ParallelPrinterApi(port, new GenericPrinterApi2_lpt(port), DeviceType.GenericPosPrinter);
            case GenericPosPrinterDdc:
                return new ParallelPrinterApi(port, new GenericPrinterApi2_lpt_ddc(port), DeviceType.GenericPosPrinterDdc);
            case CitizenCbm1000:
                return new ParallelPrinterApi(port, new CitizenCbm1000_lpt(port), DeviceType.GenericPosPrinter);
            case StarLinePrinter:
                return new ParallelPrinterApi(port, new StarLinePrinterApi_lpt(port), DeviceType.StarLinePrinter);
            // Epson500 is handled only here; both the serial and USB overloads return null for it.
            case Epson500:
                return new ParallelPrinterApi(port, new Epson500Api_lpt(port), DeviceType.Epson500);
            case Swecoin2000:
                return new ParallelPrinterApi(port, new Swecoin2000Api_lpt(port), DeviceType.Swecoin2000);
            default:
                return null;
        }
    }

    /**
     * USB overload. Most cases are UsbPrinterApi wrappers around the same _bd driver classes the
     * serial overload uses, now built on a UsbPort. CitizenPpu700, CustomVkp80 and CustomTg2480
     * instead get _usb classes that are returned directly. Any other type, e.g. ShtrihPrinter or
     * any Kkm type, returns null.
     */
    public static DeviceApi createDeviceApi(DeviceType deviceType, UsbPort port) {
        switch (deviceType) {
            case GenericPosPrinter:
                return new UsbPrinterApi(port, new GenericPrinterApi2_bd(port), DeviceType.GenericPosPrinter);
            case GenericPosPrinterDdc:
                return new UsbPrinterApi(port, new GenericPrinterApi2_bd_ddc(port), DeviceType.GenericPosPrinterDdc);
            case CitizenPpu700:
                return new CitizenPpu700Printer_usb(port);
            case CitizenCTS2000:
                return new UsbPrinterApi(port, new CitizenCTS2000Api_bd(port), DeviceType.Swecoin2000);
            case Swecoin2000:
                return new UsbPrinterApi(port, new Swecoin2000Api_bd(port), DeviceType.Swecoin2000);
            case CustomVkp80:
                return new CustomVkp80Printer_usb(port);
            case CustomTg2480:
                return new CustomTg2480Printer_usb(port);
            case StarLinePrinter:
                return new UsbPrinterApi(port, new StarLinePrinterApi_bd(port), DeviceType.StarLinePrinter);
            // Here GeBE and GeBE2 have separate cases: the GeBE flag is false for GeBE and true
            // for GeBE2, and each wrapper is given its own DeviceType.
            case GeBE:
                return new UsbPrinterApi(port, new GeBE(port, false), DeviceType.GeBE);
            case GeBE2:
                return new UsbPrinterApi(port, new GeBE(port, true), DeviceType.GeBE2);

            case Hwasung:
                return new UsbPrinterApi(port, new Hwasung_bd(port), DeviceType.Hwasung);
            default:
                return null;
        }
    }

}
