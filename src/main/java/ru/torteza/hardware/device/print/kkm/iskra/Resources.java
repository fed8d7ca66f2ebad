/*
 * Holds four integer values (an error code, a registration rest, a Z-report rest and the last
 * Z-report number), each with a getter and a setter; toString prints all four in one bracketed
 * line.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

public class Resources {
    private int registrationRest;
    private int zReportRest;
    private int zReportLastNumber;
    /**
     * Package-private, unlike the other fields, so classes in this package can set it without the
     * setter.
     */
    int error;

    public int getRegistrationRest() {
        return registrationRest;
    }

    public void setRegistrationRest(int registrationRest) {
        this.registrationRest = registrationRest;
    }

    public int getzReportLastNumber() {
        return zReportLastNumber;
    }

    public void setzReportLastNumber(int zReportLastNumber) {
        this.zReportLastNumber = zReportLastNumber;
    }

    public int getzReportRest() {
        return zReportRest;
    }

    public void setzReportRest(int zReportRest) {
        this.zReportRest = zReportRest;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Resources[error=" + error + ",reg-rest=" + registrationRest + ",z-rest=" + zReportRest + ",z-last=" + zReportLastNumber + "]";
    }
}
