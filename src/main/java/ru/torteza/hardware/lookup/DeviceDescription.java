/*
 * Holds the name and description of one device, as HardwareLookup builds them from a properties
 * entry. Neither value can be changed after construction.
 */
package ru.torteza.hardware.lookup;

/**
 * Описание найденного устройства: имя и описание.
 */
public class DeviceDescription {

    private String name;
    private String description;

    public DeviceDescription(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
