/*
 * Mutable holder for an extended device status, filled through setters. It holds firmware version,
 * build and build date, check number, number, inn, a date and a nested ShortStatus. equals
 * compares every field except number, treating two nulls as equal, while toString prints only a
 * subset.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.Date;

public class LongStatus {

    private String softwareVersionFr;
    private int softwareBuildFr;
    private String softwareDateBuildFr;
    private int checkNumber;
    private int number;
    private long inn;

    /**
     * RpSystemPrinter.getStatus reads its printer-state byte to build a PrinterStatus.
     */
    private ShortStatus shortStatus;
    private Date date;

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public ShortStatus getShortStatus() {
        return shortStatus;
    }

    public void setShortStatus(ShortStatus shortStatus) {
        this.shortStatus = shortStatus;
    }

    public int getSoftwareBuildFr() {
        return softwareBuildFr;
    }

    public void setSoftwareBuildFr(int softwareBuildFr) {
        this.softwareBuildFr = softwareBuildFr;
    }

    public String getSoftwareVersionFr() {
        return softwareVersionFr;
    }

    public void setSoftwareVersionFr(String softwareVersionFr) {
        this.softwareVersionFr = softwareVersionFr;
    }

    public long getInn() {
        return inn;
    }

    public void setInn(long inn) {
        this.inn = inn;
    }

    public String getSoftwareDateBuildFr() {
        return softwareDateBuildFr;
    }

    public void setSoftwareDateBuildFr(String softwareDateBuildFr) {
        this.softwareDateBuildFr = softwareDateBuildFr;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LongStatus)) {
            return false;
        }
        LongStatus ls = (LongStatus) obj;

        // Each such test returns false when exactly one side is null, or when both are set but
        // unequal; two nulls pass on to the next field.
        if (date != null && ls.date == null || date == null && ls.date != null || date != null && !date.equals(ls.date)) {
            return false;
        }
        if (shortStatus != null && ls.shortStatus == null || shortStatus == null && ls.shortStatus != null || shortStatus != null && !shortStatus.equals(ls.shortStatus)) {
            return false;
        }
        if (softwareDateBuildFr != null && ls.softwareDateBuildFr == null || softwareDateBuildFr == null && ls.softwareDateBuildFr != null || softwareDateBuildFr != null && !softwareDateBuildFr.equals(ls.softwareDateBuildFr)) {
            return false;
        }
        if (softwareVersionFr != null && ls.softwareVersionFr == null || softwareVersionFr == null && ls.softwareVersionFr != null || softwareVersionFr != null && !softwareVersionFr.equals(ls.softwareVersionFr)) {
            return false;
        }
        // The primitive fields are compared last, and number takes no part in equality.
        return checkNumber == ls.checkNumber && inn == ls.inn && softwareBuildFr == ls.softwareBuildFr;
    }

    @Override
    public String toString() {
        // inn, date and softwareDateBuildFr are left out of this text.
        return "LongStatus[software-fr=" + softwareVersionFr + ",build-fr=" + softwareBuildFr + ",check-number=" + checkNumber + ",number=" + number + ",short-status" + shortStatus + "]";
    }

}
