/*
 * Plain mutable holder of four identity strings; the coin driver reads all four during setup and
 * copies company, model, serial and software into its device info as vendor, model, serial and
 * firmware.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

/**
 * Device identity filled from the MDB expansion identification reply.
 */
public class MDBInfo {

  /**
   * Each field stays null until its setter runs, and the driver passes a null on to the device
   * info as it is.
   */
  private String company;
  private String serial;
  private String model;
  private String software;

  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getSoftware() {
    return software;
  }

  public void setSoftware(String software) {
    this.software = software;
  }
}
