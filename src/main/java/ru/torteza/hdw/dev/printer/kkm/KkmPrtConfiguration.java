/*
 * Immutable holder pairing a printer type name with its serial port and KKM options; the
 * constructor accepts nulls, and the getters return the stored references as they are.
 */
package ru.torteza.hdw.dev.printer.kkm;

import ru.torteza.io.serial.SerialPort;

public class KkmPrtConfiguration {    
    
    private final String type;
    private final SerialPort port;
    private final KkmPrtOptions options;     

    public KkmPrtConfiguration(String type, SerialPort port, KkmPrtOptions options) {
        this.type = type;
        this.port = port;
        this.options = options;
    }     

    public KkmPrtOptions getOptions() {
        return options;
    }

    public String getType() {
        return type;
    }

    public SerialPort getPort() {
        return port;
    }   
       
    
}
