/*
 * Builds pin pad objects by reflection: drivers, key change and install runnables, initializers
 * and the manual key entry API. Each serial method appends the lowercased type and a fixed suffix
 * to EPP_PATH to get a class name, then calls a public constructor with a fixed parameter list.
 * The XFS methods use fixed class names and take a logical name instead of a port. The model
 * descriptor comes from a descriptor.properties resource whose path is derived from the same
 * prefix. The manual key API is obtained by first creating an initializer.
 */
package ru.torteza.hdw.dev.epp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.epp.init.ChangeKeyRunnable;
import ru.torteza.hdw.dev.epp.init.Initializator;
import ru.torteza.hdw.dev.epp.init.InstallRunnable;
import ru.torteza.hdw.dev.epp.init.ManualKeyInApi;
import ru.torteza.io.serial.SerialPort;

/**
 * Фабрика для создания драйверов пинпада
 */
public final class EppFactory {
    /**
     * Package prefix, ending in a dot, that is shared by class names and, with dots turned into
     * slashes, by the descriptor resource path.
     */
    private static final String EPP_PATH = "ru.torteza.hardware.epp.";

    private EppFactory() {
    }

    /**
     * Создание runnable, который производит смену ключей на ПП
     *
     * @param type тип пин-пада
     * @param port порт пинпада
     * @param log логгер
     *
     * @return runnable для выполнения смены ключей
     *
     * @throws CreatingException в случае неправильных аргументов или ошибки создания
     */
    public static ChangeKeyRunnable createChangeKeyRunnable(String type, SerialPort port, Logger log) throws CreatingException {
        // For type "Foo" the class loaded below is
        // ru.torteza.hardware.epp.foo.init.ChangeKeyRunnable, which must have a public
        // (SerialPort, Logger) constructor.
        if (type == null) throw new CreatingException("Type is not set");
        if (port == null) throw new CreatingException("Port is not set");
        if (log == null) throw new CreatingException("Logger is not set");
        String pkg = EPP_PATH+type.toLowerCase()+".init.ChangeKeyRunnable";
        try {
            Class cl = Class.forName(pkg);
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            ChangeKeyRunnable ckr = (ChangeKeyRunnable)cl.getConstructor(SerialPort.class, Logger.class).newInstance(port, log);
            return ckr;
        } catch (Exception ex) {
            // The message keeps the type as passed, before lowercasing. The cause holds the
            // reflection error or the exception thrown by the constructor.
            throw new CreatingException("Can't create epp change key runnable, type="+type, ex);
        }
    }
    
    
    /**
     * Same lookup as createChangeKeyRunnable, but with the .init.InstallRunnable suffix and the
     * same (SerialPort, Logger) constructor.
     */
    public static InstallRunnable createInstallRunnable(String type, SerialPort port, Logger log) throws CreatingException {
        if (type == null) throw new CreatingException("Type is not set");
        if (port == null) throw new CreatingException("Port is not set");
        if (log == null) throw new CreatingException("Logger is not set");
        String pkg = EPP_PATH+type.toLowerCase()+".init.InstallRunnable";
        try {
            Class cl = Class.forName(pkg);
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            InstallRunnable installRunnable = (InstallRunnable)cl.getConstructor(SerialPort.class, Logger.class).newInstance(port, log);
            return installRunnable;
        } catch (Exception ex) {
            throw new CreatingException("Can't create epp change key runnable, type="+type, ex);
        }
    }

    /**
     * Чтение описания параметров модели пинпада из файла descriptor.properties
     */
    public static EppDescriptor createDescriptor(String type) throws CreatingException {
        // For type "Foo" this is /ru/torteza/hardware/epp/foo/descriptor.properties.
        String path = "/"+EPP_PATH.replace('.', '/')+type.toLowerCase()+"/descriptor.properties";
        // type is not checked, so a null type throws NullPointerException from toLowerCase above,
        // before any lookup.
        InputStream is = EppFactory.class.getResourceAsStream(path);
        // A missing resource is reported here, before the try, so the finally below only ever runs
        // with a non-null stream.
        if (is == null) throw new CreatingException("Can't find "+path);
        try {
            Properties prop = new Properties();
            prop.load(is);
            String feat = prop.getProperty("features", "0");
            // features defaults to "0" and must be all decimal digits.
            if (!feat.matches("^\\d+")) throw new CreatingException("Wrong property 'features'");
            String reinstallPwd = prop.getProperty("reinstall-key-value");
            if (reinstallPwd == null) throw new CreatingException("Wrong property 'reinstall-key-value'");
            // These three integer keys have no default. A missing or non-numeric value makes
            // parseInt throw NumberFormatException, which the catch below wraps as "Error on read
            // properties".
            int minWdTimeout = Integer.parseInt(prop.getProperty("min-wd-timeout"));
            int maxWdTimeout = Integer.parseInt(prop.getProperty("max-wd-timeout"));
            int reinstallPwdLen = Integer.parseInt(prop.getProperty("reinstall-key-len"));
            // Example: features=3, min-wd-timeout=10, max-wd-timeout=60 and reinstall-key-len=8
            // give EppDescriptor(3, 10, 60, the key value, 8).
            return new EppDescriptor(
                    Integer.parseInt(feat),
                    minWdTimeout, maxWdTimeout,
                    reinstallPwd, reinstallPwdLen
            );
        } catch (Exception ex) {
            throw new CreatingException("Error on read properties", ex);
        } finally {
            // Close failures are ignored so that they cannot replace the descriptor or the
            // original error.
            try { is.close(); } catch (IOException ex) { /* ignore */ }
        }
    }

    public static EppDriver createDriver(String type, SerialPort port, UIDStore store, EppOptions eppOptions, Logger log) throws CreatingException {
        // eppOptions is the only argument that is not checked, so it may reach the driver
        // constructor as null.
        if (type == null) throw new CreatingException("Type is not set");
        if (port == null) throw new CreatingException("Port is not set");
        if (store == null) throw new CreatingException("UIDStore is not set");
        if (log == null) throw new CreatingException("Logger is not set");
        String pkg = EPP_PATH+type.toLowerCase()+".driver.Driver";
        try {
            Class cl = Class.forName(pkg);
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            EppDriver epp = (EppDriver)cl.getConstructor(SerialPort.class, UIDStore.class, EppOptions.class, Logger.class).newInstance(port, store, eppOptions, log);
            return epp;
        } catch (Exception ex) {
            throw new CreatingException("Can't create epp driver, type="+type, ex);
        }
    }
    /**
     * Создание инициализатора
     */
    public static Initializator createInitializator(String type, SerialPort port, UIDStore store, Locale locale, Logger log) throws CreatingException {
        // A null type yields null instead of an exception, and createManualKeyInApi relies on this
        // to report the missing type. The other arguments are passed on unchecked.
        if (type == null) return null;
        String pkg = EPP_PATH+type.toLowerCase()+".init.Initializator";
        try {
            Class cl = Class.forName(pkg);
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            Initializator initializator = (Initializator)cl.getConstructor(SerialPort.class, UIDStore.class, Locale.class, Logger.class).newInstance(port, store, locale, log);
            return initializator;
        } catch (Exception ex) {
            throw new CreatingException("Cant' create epp initializator", ex);
        }
    }
    
    public static ManualKeyInApi createManualKeyInApi(String type, SerialPort port, UIDStore store, Locale locale, Logger log) throws CreatingException {
        // Each call loads and constructs a new Initializator only to take its manual key API.
        Initializator createInitializator = createInitializator(type, port, store, locale, log);
        if (createInitializator == null) throw new CreatingException("Type is not set");
        return createInitializator.getManualKeyInApi();
    }

    /**
     * Fixed XFS driver class; none of the arguments is checked.
     */
    public static EppDriver createXfsDriver(String logicalName, EppOptions options, Logger log) throws CreatingException {
        try {
            Class cl = Class.forName("ru.torteza.hardware.epp.xfs.driver.Driver");
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            EppDriver epp = (EppDriver)cl.getConstructor(
                    String.class, EppOptions.class, Logger.class
            ).newInstance(logicalName, options, log);
            return epp;
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }

    public static Initializator createXfsInitializator(String logicalName, Locale locale, Logger log) throws CreatingException {
        // As in createInitializator, a null logical name gives null, which createXfsManualKeyInApi
        // turns into a CreatingException.
        if (logicalName == null) return null;
        String pkg = "ru.torteza.hardware.epp.xfs.init.Initializator";
        try {
            Class cl = Class.forName(pkg);
            @SuppressWarnings({"ConfusingArgumentToVarargsMethod"})
            Initializator initializator = (Initializator)cl.getConstructor(String.class, Locale.class, Logger.class).newInstance(logicalName, locale, log);
            return initializator;
        } catch (Exception ex) {
            throw new CreatingException("Cant' create epp initializator", ex);
        }
    }

    public static ManualKeyInApi createXfsManualKeyInApi(String logicalName, Locale locale, Logger log) throws CreatingException {
        Initializator createInitializator = createXfsInitializator(logicalName, locale, log);
        if (createInitializator == null) throw new CreatingException("Logical name is not set");
        return createInitializator.getManualKeyInApi();
    }

}
