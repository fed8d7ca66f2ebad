/*
 * Creates barcode scanner drivers and their descriptors from a type name, and lowercases the type
 * to find both. The driver is a class loaded and constructed by reflection. The descriptor comes
 * from a params.properties resource on the classpath. Every driver creation failure is reported as
 * CreatingException, and a type with no resource gets a descriptor with features 0.
 */
package ru.torteza.hdw.dev.barcode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public class BarcodeFactory {

    /**
     * The lowercased type selects ru.torteza.hardware.bar.<type>.driver.Driver, which needs a
     * public (String, SerialPort, BarOptions, Logger) constructor. The type itself is passed in
     * its original case.
     */
    public static BarcodeScannerDriver createDriver(String type, SerialPort port, Logger log) throws CreatingException {
        // A null type is reported here as CreatingException, while createDescriptor throws
        // NullPointerException for the same input.
        if (type == null) {
            throw new CreatingException("Type is not set");
        }
        // For example, type "Abc" loads ru.torteza.hardware.bar.abc.driver.Driver, and the
        // constructor still receives "Abc". The port is not checked, so a null port reaches the
        // driver.
        String pkg = "ru.torteza.hardware.bar." + type.toLowerCase() + ".driver.Driver";
        try {
            Class<?> cl = Class.forName(pkg);
            BarcodeScannerDriver cr = (BarcodeScannerDriver) cl.getConstructor(String.class, SerialPort.class, BarOptions.class, Logger.class).
                    newInstance(type, port, new BarOptions(), log);
            return cr;
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Throwable ex) {
            throw new CreatingException(ex);
        }
    }

    public static Descriptor createDescriptor(String type) throws CreatingException {
        if (type == null) {
            throw new NullPointerException("Type is not set");
        }
        InputStream is = null;
        try {
            is = BarcodeFactory.class.getResourceAsStream("/ru/torteza/hardware/bar/" + type.toLowerCase() + "/params.properties");
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                String features = prop.getProperty("features");
                if (features == null) {
                    throw new CreatingException("Param 'features' is not found");
                }
                // Only plain decimal digits pass, so "12" is accepted while "-1", " 12" and "" are
                // rejected.
                if (!features.matches("\\d+")) {
                    throw new CreatingException("Param 'features' must be number");
                }

                return new Descriptor(Integer.parseInt(features));
            } else {
                // A type without a params resource is not an error, and it gets a descriptor with
                // no features.
                return new Descriptor(0);
            }
        } catch (IOException ex) {
            throw new CreatingException(ex);
        } finally {
            if (is != null) {
                try {
                    // A failure while closing is ignored, so it cannot hide the descriptor or the
                    // exception already produced.
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
