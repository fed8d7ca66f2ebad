/*
 * Abstract base for a receipt printer on a serial port that runs either as a plain printer or as a
 * fiscal register, depending on the printer-mode option. That option sets the reported printer
 * class (0 or 2), decides whether the KKM module is exposed, and picks which subclass state query
 * requestState calls. init logs the mode, then wraps any CodeException from the subclass _init in
 * an IOException. print skips null or empty text and strips supported markup tags before handing
 * the text to _print.
 */
package ru.torteza.hdw.dev.printer.kkm;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CodeException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.printer.KkmModule;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.Printer;
import ru.torteza.hdw.dev.printer.PrnUtils;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;

public abstract class KkmPrinter implements Printer, KkmModule {
    
    private SerialPort port;   
    private KkmPrtOptions options;
    private DeviceId deviceId;
    private Logger log;  
      
    /**
     * All four arguments are required; a null one raises NullPointerException before any field is
     * assigned.
     */
    public KkmPrinter(SerialPort port, KkmPrtOptions options, DeviceId deviceId, Logger log) {    
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (options == null) {
            throw new NullPointerException("KkmPrtOptions is null");
        }
        if (deviceId == null) {
            throw new NullPointerException("DeviceId is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.port = port;
        this.options = options;
        this.deviceId = deviceId;
        this.log = log;
    }
    
    @Override
    public short getPrinterClass() {
        // Class 2 matches the value KkmPrinterState passes to DeviceState, so states reported in
        // KKM mode agree with this class.
        return options.isPrinterMode() ? (short) 0 : (short) 2;
    }

    @Override
    public KkmModule getKkmModule() {
        // In printer mode callers receive null and must check for it before using fiscal
        // functions.
        return options.isPrinterMode() ? null : this;
    }
    
    
    @Override
    public final DeviceState requestState() throws PrintException, IOException {
        return options.isPrinterMode() ? requestPrnState() : requestKkmState();
    } 
    
    
    protected DeviceInfo createDeviceInfo() {
        DeviceInfo di = new DeviceInfo(getPrinterClass(), deviceId.getType());
        di.setPort(port.asStr());
        return di;
    }

    @Override
    public final DeviceInfo init() throws IOException {        
        try {
            log.info("Work mode: " + (options.isPrinterMode() ? "PRINTER" : "KKM"));
            return _init();
        } catch (CodeException ex) {
            log.error(ex, ex);
            throw new IOException(ex);
        }                   
    }
    
    @Override
    public final void print(String text) throws PrintException, IOException {
        log.info("Print text: " + text);
        if (text == null || text.isEmpty()) {
            return;
        }        
        _print(removeTags(text));        
    }
    
    /**
     * Tags are removed as literal substrings, one after another in the order PrnUtils returns
     * them; any other markup stays in the text.
     */
    protected String removeTags(String text) {
        String s = text;
        for (String tag : PrnUtils.getSupportedTags()) {
            s = s.replace(tag, "");
        }
        return s;       
    }
    
    
    protected abstract void _print(String text) throws PrintException, IOException;    
            
    protected abstract PosPrinterState requestPrnState() throws PrintException, IOException;

    protected abstract KkmPrinterState requestKkmState() throws PrintException, IOException;
         
    protected abstract DeviceInfo _init() throws IOException, CodeException;
    
    /**
     * Both hooks return false here; subclasses may override them.
     */
    protected boolean isPrintZreportWhileBufferIsFull() {
        return false;
    }
    
    protected boolean isPrintZreportWhileBufferIsNotSupported() {
        return false;
    }
            
}
