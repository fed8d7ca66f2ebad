/*
 * Mutable holder for a validator's identification details (model code, country, model number,
 * stacker and interface type, software version and build), with a toString that prints them all.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

public class Id003Info {
    
    /**
     * modelCode is a primitive and reads as 0 until set, while the String fields stay null and
     * toString prints "null" for them.
     */
    private int modelCode;
    private String country;
    private String modelNo;
    private String stackerType;
    private String interfaceType;
    private String softwareVersion;
    private String softwareBuild;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public int getModelCode() {
        return modelCode;
    }

    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    public String getModelNo() {
        return modelNo;
    }

    public void setModelNo(String modelNo) {
        this.modelNo = modelNo;
    }

    public String getSoftwareBuild() {
        return softwareBuild;
    }

    public void setSoftwareBuild(String softwareBuild) {
        this.softwareBuild = softwareBuild;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getStackerType() {
        return stackerType;
    }

    public void setStackerType(String stackerType) {
        this.stackerType = stackerType;
    }
    
    /**
     * Fields appear in declaration order inside braces, e.g. Id003Info{modelCode=0, country=null,
     * ...} for a fresh object.
     */
    @Override
    public String toString() {
        return "Id003Info{" + "modelCode=" + modelCode + ", country=" + country + ", modelNo=" + modelNo + ", stackerType=" + stackerType + ", interfaceType=" + interfaceType + ", softwareVersion=" + softwareVersion + ", softwareBuild=" + softwareBuild + '}';
    }

}
