/*
 * Creates card dispenser drivers and the settings that go with a model type. The driver class is
 * resolved from the lowercased type and built through a public constructor. The default options
 * and the feature descriptor are both read from the same per-type params.properties resource on
 * the classpath. Each reader has a quiet variant that substitutes a default value when it fails
 * with CreatingException.
 */
package ru.torteza.hdw.dev.cvd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

/**
 * Фабрика позволяет создавать драйверы и сопутствующие классы для диспенсера карт
 *  различных моделей
 */
public class CardDispenserFactory {

    private CardDispenserFactory() {
    }

    /**
     * Создание драйвера модели с заданными параметрами
     */
    public static CardDispenserDriver createDriver(String type, SerialPort port, CvdOptions options, Logger log) throws CreatingException {
        // Unlike the other factories, these checks throw NullPointerException rather than
        // CreatingException; the logger is not checked.
        if (type == null) throw new NullPointerException("Type is not set");
        if (port == null) throw new NullPointerException("Port is not set");
        if (options == null) throw new NullPointerException("Options is not set");
        String pkg = "ru.torteza.hardware.cvd."+type.toLowerCase()+".driver.Driver";
        try {
            Class cl = Class.forName(pkg);
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            CardDispenserDriver cr = (CardDispenserDriver) cl.getConstructor(
                    SerialPort.class, String.class, CvdOptions.class, Logger.class
            ).newInstance(port, type, options, log);
            return cr;
        } catch(Exception ex) {
            throw new CreatingException(ex);
        }
    }

    /**
     * Чтение параметров по умолчанию из файла /ru/torteza/hardware/cvd/type/params.properties
     * @return параметры из файла или CvdOptions.DEFAULT, если файл не найден
     * @throws CreatingException в случае ошибки чтения файла или некорректных данных в нем
     */
    public static CvdOptions createDefaultOptions(String type) throws CreatingException {
        if (type == null) throw new NullPointerException("Type is not set");
        InputStream is = null;
        try {
            is = CardDispenserFactory.class.getResourceAsStream("/ru/torteza/hardware/cvd/"+type.toLowerCase()+"/params.properties");
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                String mainCap = prop.getProperty("capacity.main");
                // matches requires the whole value to be ASCII digits, so empty, negative or
                // spaced values are rejected. A digit string beyond int range passes this check,
                // but then parseInt throws a NumberFormatException, which this method does not
                // catch.
                if (mainCap == null || !mainCap.matches("\\d+"))
                    throw new CreatingException("Param 'capacity.main' is not exist or wron type");
                // capacity.reject is optional and defaults to 0, while capacity.main and timeout
                // are required.
                String rejectCap = prop.getProperty("capacity.reject", "0");
                if (rejectCap == null || !rejectCap.matches("\\d+"))
                    throw new CreatingException("Param 'capacity.reject' is not exist or wron type");
                String timeout = prop.getProperty("timeout");
                if (timeout == null || !timeout.matches("\\d+"))
                    throw new CreatingException("Param 'timeout' is not exist or wron type");
                // Example: capacity.main=100 and timeout=30 with no capacity.reject give
                // CvdOptions(100, 0, 30, false, false).
                return new CvdOptions(
                    Integer.parseInt(mainCap),
                    Integer.parseInt(rejectCap),
                    Integer.parseInt(timeout),
                    false, false
                );
            } else return CvdOptions.DEFAULT;
        } catch (IOException ex) {
            throw new CreatingException(ex);
        } finally {
            // The stream is closed on every path, and a close failure is ignored so that it cannot
            // replace the result or the original exception.
            if (is != null) try { is.close(); } catch (IOException ex) { /* ignore */ }
        }
    }

    /**
     * Чтение параметров по умолчанию из файла /ru/torteza/hardware/cvd/type/params.properties
     * @return параметры из файла или CvdOptions.DEFAULT в случае любой ошибки
     */
    public static CvdOptions createDefaultOptionsQuietly(String type) {
        try {
            // Only CreatingException is replaced by the default; a null type still throws
            // NullPointerException.
            return createDefaultOptions(type);
        } catch(CreatingException ex) {
            return CvdOptions.DEFAULT;
        }
    }

    public static CvdDescriptor createDescriptor(String type) throws CreatingException {
        if (type == null) throw new NullPointerException("Type is not set");
        InputStream is = null;
        try {
            is = CardDispenserFactory.class.getResourceAsStream("/ru/torteza/hardware/cvd/"+type.toLowerCase()+"/params.properties");
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                String features = prop.getProperty("features");
                // features is required and must be all digits; its parsed value is the only input
                // to CvdDescriptor.
                if (features == null) throw new CreatingException("Param 'features' is not found");
                if (!features.matches("\\d+")) throw new CreatingException("Param 'features' must be number");
                return new CvdDescriptor(Integer.parseInt(features));

            } else throw new IOException(
                "File /ru/torteza/hardware/cvd/"+type.toLowerCase()+"/params.properties is not found"
            );
        } catch (IOException ex) {
            throw new CreatingException(ex);
        } finally {
            if (is != null) try { is.close(); } catch (IOException ex) { /* ignore */ }
        }
    }
    
    public static CvdDescriptor createDescriptorQuietly(String type) {
        try {
            return createDescriptor(type);
        } catch(CreatingException e) {
            // Used for any CreatingException, including a missing resource; a null type still
            // throws NullPointerException.
            return CvdDescriptor.DEFALT;
        }
    }
}
