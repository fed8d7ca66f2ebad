/*
 * Builds Printer objects from a DeviceType and an already created Port. createPosPrinterInstance
 * switches on the device type, then on the port's type, and wraps either a PrinterDeviceApi from
 * ApiFactory or a driver object built directly into a PosPrinter. createFiscalPrinterInstance
 * accepts only serial ports; it either builds one of the Kkm classes directly or, in printer mode,
 * copies the scroll setting into PosPrinterOptions and delegates to createPosPrinterInstance.
 * createIppPrinter chooses an IppPrintable from a render type string, and createStub needs no port
 * at all.
 */
package ru.torteza.hardware.device.print;

import java.io.File;

import ru.torteza.hardware.api.ApiFactory;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.ipp.DefaultIppPrintable;
import ru.torteza.hardware.device.print.ipp.IppPrintable;
import ru.torteza.hardware.device.print.ipp.IppPrinter;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.ipp.KkmIppPrintable;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.atol.AtolKkm;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayKkm;
import ru.torteza.hardware.device.print.kkm.datecs.DatecsKkm;
import ru.torteza.hardware.device.print.kkm.helpmicro.HelpMicroKkm;
import ru.torteza.hardware.device.print.kkm.iskra.IskraKkm;
import ru.torteza.hardware.device.print.kkm.leokas.LeoKkm;
import ru.torteza.hardware.device.print.kkm.payonline.PayonlineKkm;
import ru.torteza.hardware.device.print.kkm.rpsytem.RpSystemKkm;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihFrkKkm;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihKkm;
import ru.torteza.hardware.device.print.kkm.tfa.TfaKkm;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerKkm;
import ru.torteza.hardware.device.print.kkm.yarus.YarusKkm;
import ru.torteza.hardware.device.print.posprinter.PosPrinter;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.PosPrinterStub2;
import ru.torteza.hardware.device.print.posprinter.api.PrinterDeviceApi;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCTS2000Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCTS2000Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenPpu232Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomTg2480Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomTg2480Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.CustomVkp80Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomVkp80Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.PosPrinterStub;
import ru.torteza.io.Port;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.system.util.PathUtils;

/**
 * Every method is static and the class keeps no state. An unsupported type or port combination
 * returns null instead of throwing, so callers must check the result before use.
 */
public class PrinterFactory {

    /**
     * The printer model comes from type and the wiring from conn.getType(). Each branch casts conn
     * to the class that matches the PortType it tested, so a Port whose getType() disagrees with
     * its real class would throw ClassCastException. A null type throws NullPointerException at
     * the switch.
     */
    public static Printer createPosPrinterInstance(DeviceType type, Port conn, PosPrinterOptions options) {
        // Stays null unless both a case label and one of its port branches match.
        Printer result = null;
        switch (type) {

            // Generic models accept serial, parallel and USB ports. The same DeviceType is passed
            // on to ApiFactory, so the API matches the requested model.
            case GenericPosPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinter, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinter, (ParallelPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinter, (UsbPort) conn), options);
                }
                break;

            case GenericPosPrinterDdc:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinterDdc, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinterDdc, (ParallelPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinterDdc, (UsbPort) conn), options);
                }
                break;

            // Serial or parallel only, so a USB port leaves the result null.
            case CitizenCbm1000:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.CitizenCbm1000, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.CitizenCbm1000, (ParallelPort) conn), options);
                }
                break;

            case CitizenPpu700:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.CitizenPpu700, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.CitizenPpu700, (UsbPort) conn), options);
                }
                break;

            // Serial only, like several models below. Any other port falls through to the null
            // return.
            case IPI1120E:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.IPI1120E, (SerialPort) conn), options);
                }
                break;

            // Custom and Citizen CTS2000 models skip ApiFactory. The _com driver class is built
            // for a SerialPort and the _usb class for a UsbPort, and either is then wrapped in
            // PosPrinter.
            case CustomVkp80:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter(new CustomVkp80Printer_com((SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter(new CustomVkp80Printer_usb((UsbPort) conn), options);
                }
                break;

            case CitizenCTS2000:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter(new CitizenCTS2000Printer_com((SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter(new CitizenCTS2000Printer_usb((UsbPort) conn), options);
                }
                break;

            case CustomTg2480:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter(new CustomTg2480Printer_com((SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter(new CustomTg2480Printer_usb((UsbPort) conn), options);
                }
                break;

            case CitizenPpu232:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter(new CitizenPpu232Printer_com((SerialPort) conn), options);
                }
                break;
                
            // Parallel only: for example, Epson500 on a SerialPort matches no branch and the
            // method returns null.
            case Epson500:
                if (conn.getType() == PortType.ParallelPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Epson500, (ParallelPort) conn), options);
                }
                break;

            case Swecoin2000:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Swecoin2000, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Swecoin2000, (ParallelPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Swecoin2000, (UsbPort) conn), options);
                }
                break;
                
             case SysfutureAv268:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.SysfutureAv268, (SerialPort) conn), options);
                }
                break;   
            
            case StarLinePrinter:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.StarLinePrinter, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.StarLinePrinter, (ParallelPort) conn), options);
                }  else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.StarLinePrinter, (UsbPort) conn), options);
                }
                break;                    
                
            // The Kkm type falls through to the printer type, so ShtrihKkm, ShtrihFrkKkm and
            // ShtrihPrinter all get the ShtrihPrinter API. createFiscalPrinterInstance depends on
            // this in printer mode because it passes the Kkm type unchanged.
            case ShtrihKkm:
            case ShtrihFrkKkm:
            case ShtrihPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.ShtrihPrinter, (SerialPort) conn), options);
                }
                break;

            // Same fall-through pattern as above: the Kkm value and the printer value share one
            // API created for the printer type, serial only.
            case YarusKkm:
            case YarusPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.YarusPrinter, (SerialPort) conn), options);
                }
                break;
                
             case AtolKkm:
            case AtolPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.AtolPrinter, (SerialPort) conn), options);
                }
                break;
                
            case IskraKkm:
            case IskraPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.IskraPrinter, (SerialPort) conn), options);
                }
                break;
                
                
            case ComepayKkm:
            case ComepayPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.ComepayPrinter, (SerialPort) conn), options);
                }
                break;
                
            // GeBE and GeBE2 each accept serial or USB and request an API under their own
            // DeviceType.
            case GeBE:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GeBE, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GeBE, (UsbPort) conn), options);
                }
                break;     
                
            
            case GeBE2:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GeBE2, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GeBE2, (UsbPort) conn), options);
                }
                break;
                
                
            case GP58CA:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GP58CA, (SerialPort) conn), options);
                }
                break;    
             
            // Uses the GenericPosPrinter API rather than an API of its own type, serial only.
            case PosPrinterStub:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinterStub((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinter, (SerialPort) conn), options);
                }
                break;     
                       
            // Hwasung and SnbcT080 accept serial or USB ports; a parallel port yields null.
            case Hwasung: 
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Hwasung, (SerialPort) conn), options);
                }
                else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Hwasung, (UsbPort) conn), options);
                }    
                break;
                
            case SnbcT080:
                if (conn.getType() == PortType.SerialPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.SnbcT080, (SerialPort) conn), options);
                }
                else if (conn.getType() == PortType.UsbPort) {
                    result = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.SnbcT080, (UsbPort) conn), options);
                }    
                break;
                
        }
        // The switch has no default, so any DeviceType without a case here, such as TfaKkm,
        // returns null.
        return result;
    }

    /**
     * When printerMode is false, the device is built as one of the Kkm classes using options and
     * control. When it is true, the same device is driven through the POS printer path, and only
     * the scroll value of options is used.
     */
    public static Printer createFiscalPrinterInstance(DeviceType type, Port conn, boolean printerMode, 
                                                        KkmOptions options, KkmControl control) {
        // Checked before printerMode, so in printer mode a USB or parallel port returns null here,
        // even for a type that createPosPrinterInstance would accept on that port.
        if (conn.getType() != PortType.SerialPort) {
            return null;
        }
        
        // Constructors differ in their arguments. Some take control, while ComepayKkm, TfaKkm,
        // HelpMicroKkm, DatecsKkm and RpSystemKkm take only the port and options, and IskraKkm
        // also needs a data file path.
        if (!printerMode) {
            switch (type) {
                case ShtrihKkm:
                    return new ShtrihKkm((SerialPort) conn, options, control);
                case ShtrihFrkKkm:
                    return new ShtrihFrkKkm((SerialPort) conn, options, control);    
                case YarusKkm:
                    return new YarusKkm((SerialPort) conn, options, control);
                case AtolKkm:
                    return new AtolKkm((SerialPort) conn, options, control);
                case IskraKkm: {
                    // The path is built from the application home with the platform separator. For
                    // example, a home of /opt/app gives /opt/app/data/kkm/iskra.obj on a system
                    // that uses a slash separator.
                    final String DATA_FILE_PATH = PathUtils.getAppHome()+File.separator+"data"+
                                                  File.separator+"kkm"+File.separator+"iskra.obj";
                    return new IskraKkm((SerialPort) conn, DATA_FILE_PATH, options);
                }
                case ComepayKkm:
                    return new ComepayKkm((SerialPort) conn, options);
                case TfaKkm:
                    return new TfaKkm((SerialPort) conn, options); 
                case TreasurerKkm:
                    return new TreasurerKkm((SerialPort) conn, options, control);
                case PayonlineKkm:
                    return new PayonlineKkm((SerialPort) conn, options, control);
                case HelpMicroKkm:
                    return new HelpMicroKkm((SerialPort) conn, options); 
                case DatecsKkm:
                    return new DatecsKkm((SerialPort) conn, options);    
                case LeokasKkm:
                    return new LeoKkm((SerialPort) conn, options, control);         
                case RpSystemKkm:
                    return new RpSystemKkm((SerialPort) conn, options);    
                // A type with no Kkm class, such as GenericPosPrinter, returns null when
                // printerMode is false.
                default:
                    return null;
            }
        } else {
            // Every other PosPrinterOptions setting keeps its default. With null options the
            // defaults are used unchanged, and a null scroll inside non-null options becomes 0.
            PosPrinterOptions ppo = new PosPrinterOptions();
            if (options != null) {
                ppo.setScroll((options.getScroll() == null) ? 0 : options.getScroll());
            }
            // The type is passed unchanged, so ShtrihKkm arrives at the fall-through case that
            // uses the ShtrihPrinter API. A type with no POS case, such as TfaKkm or DatecsKkm,
            // returns null in printer mode.
            return createPosPrinterInstance(type, conn, ppo);
        }  
    }

    /**
     * Only the exact, case-sensitive string "kkm" selects KkmIppPrintable. Any other value,
     * including null, selects DefaultIppPrintable, because "kkm".equals(null) is false. Name,
     * addListener and options are passed to IppPrinter as given.
     */
    public static Printer createIppPrinter(String name, boolean addListener, IppPrinterOptions options, String renderType) {
        IppPrintable printable = null;
        if("kkm".equals(renderType)){
            printable = new KkmIppPrintable();
        } else{
            printable = new DefaultIppPrintable();
        }
        return new IppPrinter(name, addListener, options, printable);
    }
    
    /**
     * Takes no port or options and builds a new PosPrinterStub2 on each call.
     */
    public static Printer createStub(){
        return new PosPrinterStub2();
    }
    
}
