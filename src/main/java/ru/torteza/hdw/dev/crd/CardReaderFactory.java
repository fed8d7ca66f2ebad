/*
 * Builds card reader drivers by reflection. Each method picks a driver class name, looks up a
 * public constructor with a fixed parameter list and instantiates it, so the driver classes are
 * only needed on the classpath at run time. The serial and HID variants build the package name
 * from the lowercased type, while the "smartcardio" and XFS variants use fixed class names. Any
 * lookup or construction failure reaches the caller wrapped in a CreatingException.
 */
package ru.torteza.hdw.dev.crd;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

/**
 * Фабрика для создания драйверов кардридера
 */
public class CardReaderFactory {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private CardReaderFactory() {
    }

    public static CardReaderDriver createDriver(String type, SerialPort port, CardReaderOptions options, Logger log) throws CreatingException {
        // Type, logger and options are required. The port is not checked and is handed to the
        // driver constructor as given, null included.
        if (type == null) throw new CreatingException("Type is not set");
        if (log == null) throw new CreatingException("Logger is not set");
        if (options == null) throw new CreatingException("Options is not set");
        // The comparison is case-sensitive and happens before any lowercasing. So only the exact
        // string "smartcardio" takes this branch; "SmartCardIO" falls to the serial branch, which
        // resolves the same class name but looks for the SerialPort constructor.
        if ("smartcardio".equals(type)) {
            try {
                TerminalFactory factory = TerminalFactory.getDefault();
                // The terminal list from the default javax.smartcardio factory is the first
                // constructor argument, in place of a serial port.
                CardTerminals terminals = factory.terminals();
                Class cl = Class.forName("ru.torteza.hardware.crd.smartcardio.driver.Driver");
                @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
                CardReaderDriver cr = (CardReaderDriver)cl.getConstructor(CardTerminals.class, CardReaderOptions.class, Logger.class).newInstance(terminals, options, log);
                return cr;
            } catch (ClassNotFoundException ex) {
                throw new CreatingException(ex);
            } catch (Exception ex) {
                // Besides reflection errors, this also catches InvocationTargetException, which
                // carries any exception thrown by the driver constructor, and ClassCastException
                // when the loaded class is not a CardReaderDriver.
                throw new CreatingException(ex);
            }
        } else {
            // The type is lowercased into the package name, e.g. "Foo" resolves to
            // ru.torteza.hardware.crd.foo.driver.Driver.
            String pkg = "ru.torteza.hardware.crd."+type.toLowerCase()+".driver.Driver";
            try {
                Class cl = Class.forName(pkg);
                @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
                CardReaderDriver cr = (CardReaderDriver)cl.getConstructor(SerialPort.class, CardReaderOptions.class, Logger.class).newInstance(port, options, log);
                return cr;
            } catch (ClassNotFoundException ex) {
                throw new CreatingException(ex);
            } catch (Exception ex) {
                throw new CreatingException(ex);
            }
        }
    }

    public static CardReaderDriver createHIDDriver(String type, int vendorId, int productId, String serialNo, CardReaderOptions options, Logger log) throws CreatingException {
        if (type == null) throw new CreatingException("Type is not set");
        if (log == null) throw new CreatingException("Logger is not set");
        if (options == null) throw new CreatingException("Options is not set");

        String pkg = "ru.torteza.hardware.crd."+type.toLowerCase()+".driver.Driver";
        try {
            Class cl = Class.forName(pkg);
            // getConstructor is asked for Integer parameters, so the driver must declare Integer
            // rather than int; newInstance autoboxes the int arguments. serialNo is not checked
            // and may be null.
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            CardReaderDriver cr = (CardReaderDriver)cl.getConstructor(
                Integer.class, Integer.class, String.class, CardReaderOptions.class, Logger.class
            ).newInstance(vendorId, productId, serialNo, options, log);
            return cr;
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }

    /**
     * None of the arguments is checked; a null logical name, options or logger goes straight to
     * the XFS driver constructor.
     */
    public static CardReaderDriver createXfsDriver(String logicalName, CardReaderOptions options, Logger log) throws CreatingException {
        try {
            Class cl = Class.forName("ru.torteza.hardware.crd.xfs.driver.Driver");
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            CardReaderDriver cr = (CardReaderDriver)cl.getConstructor(
                String.class, CardReaderOptions.class, Logger.class
            ).newInstance(logicalName, options, log);
            return cr;
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }

}
