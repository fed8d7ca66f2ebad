/*
 * Holds the settings of the present-dispensing module: type and driver names plus dispenser and
 * network options. All are fixed at construction and read back only through getters.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.present.DispenserNetworkOptions;
import ru.torteza.hardware.device.present.DispenserOptions;

/**
 * Настройка модуля выдачи подарков
 */
public class PresentConfiguration {

    private final String type;
    private final String driver;
    private final DispenserOptions options;
    private final DispenserNetworkOptions networkOptions;

    /**
     * No argument is checked, so any of them may be null, and the getters return it as given.
     */
    public PresentConfiguration(String type, String driver, DispenserOptions options, DispenserNetworkOptions networkOptions) {
        this.type = type;
        this.driver = driver;
        this.options = options;
        this.networkOptions = networkOptions;
    }

    public String getType() {
        return type;
    }

    public String getDriver() {
        return driver;
    }

    public DispenserOptions getOptions() {
        return options;
    }

    public DispenserNetworkOptions getNetworkOptions() {
        return networkOptions;
    }
}
