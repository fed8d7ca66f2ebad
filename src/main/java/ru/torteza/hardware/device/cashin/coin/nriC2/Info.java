/*
 * Holds the identity strings the device reports (company, serial, model and software version).
 * Driver copies them into its DeviceInfo after enabling the device, and the fields are final, so
 * the values never change once built.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

public final class Info {

    private final String company;
    private final String serial;
    private final String model;
    private final String software;

    public Info(String company, String serial, String model, String software) {
        this.company = company;
        this.serial = serial;
        this.model = model;
        this.software = software;
    }

    public String getCompany() {
        return company;
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return model;
    }

    public String getSoftware() {
        return software;
    }

    @Override
    public String toString() {
        return "Info{" + "company=" + company + ", serial=" + serial + ", model=" + model + ", software=" + software + '}';
    }

}
