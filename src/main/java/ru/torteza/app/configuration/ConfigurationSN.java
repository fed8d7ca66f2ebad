/*
 * Builds one shared SerialNumbersStore from the configuration keys "serial." plus each
 * SerialNumbersStore.Type name. getInstance creates it on the first call, and getStore returns it
 * after that.
 */
package ru.torteza.app.configuration;

import java.util.EnumMap;
import java.util.Map;

/**
 * Серийные номера, введенные вручную: ключи serial.&lt;тип&gt; файла конфигурации терминала
 * (serial.TERMINAL, serial.FIRST_MONITOR, ...)
 */
public class ConfigurationSN {

    private static ConfigurationSN instance;

    private final SerialNumbersStore store;

    private ConfigurationSN() {
        Configuration conf = Configuration.getInstance();
        Map<SerialNumbersStore.Type, String> numbers = new EnumMap<SerialNumbersStore.Type, String>(SerialNumbersStore.Type.class);
        for (SerialNumbersStore.Type t : SerialNumbersStore.Type.values()) {
            // Only keys with a non-null value are copied, so a missing key leaves that type out
            // and getSerial returns null for it.
            if (conf.get("serial." + t) != null) {
                numbers.put(t, conf.get("serial." + t));
            }
        }
        // An empty map is passed as null, which follows the store's rule that null means no
        // numbers.
        store = new SerialNumbersStore(numbers.isEmpty() ? null : numbers);
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. The configuration is read
     * once, so later changes to it are not seen.
     */
    public static synchronized ConfigurationSN getInstance() {
        if (instance == null) {
            instance = new ConfigurationSN();
        }
        return instance;
    }

    public SerialNumbersStore getStore() {
        return store;
    }
}
