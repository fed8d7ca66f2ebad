/*
 * Plain mutable holder for four text fields of an MDB bill acceptor; each field stays null until
 * its setter is called.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

/**
 * Данные купюроприемника MDB из ответа на команду expansion.
 */
public class MDBInfo {

    /**
     * Values are stored exactly as given, with no trimming or checking.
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

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSoftware(String software) {
        this.software = software;
    }
}
