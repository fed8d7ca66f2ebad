/*
 * Holds one long status report as a mutable bean: each value is set on its own through a setter
 * and read back through a getter, and the short Status is embedded by reference. equals and
 * hashCode use the same eleven fields in the same order and both leave out number, so reports that
 * are equal always share a hash code. Because every field can change, a report placed in a
 * hash-based collection is only found again while its fields stay as they were when it was
 * inserted. toString prints a different subset of the fields.
 */
package ru.torteza.hardware.proto.shtihm;

import java.util.Date;

/**
 * Long status report that embeds the short Status; strings, date and shortStatus stay null and
 * numbers stay 0 until set.
 */
public class LongStatus {

    private String softwareVersionFr;
    private int softwareBuildFr;
    private String softwareDateBuildFr;
    private String softwareVersionFm;
    private int softwareBuildFm;
    private String softwareDateBuildFm;
    private int checkNumber;
    /**
     * number is ignored by equals and hashCode but is printed by toString, so two printed reports
     * can differ even when they compare equal.
     */
    private int number;
    private int avaliableRecordsFm;
    /**
     * inn is kept as a long and folded to an int only when hashing.
     */
    private long inn;
    private Status shortStatus;
    private Date date;

    public int getAvaliableRecordsFm() {
        return avaliableRecordsFm;
    }

    public void setAvaliableRecordsFm(int avaliableRecordsFm) {
        this.avaliableRecordsFm = avaliableRecordsFm;
    }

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

    public Status getShortStatus() {
        return shortStatus;
    }

    /**
     * The Status reference is stored as is, so changing that Status object later also changes this
     * report's equals and hashCode results.
     */
    public void setShortStatus(Status shortStatus) {
        this.shortStatus = shortStatus;
    }

    public int getSoftwareBuildFm() {
        return softwareBuildFm;
    }

    public void setSoftwareBuildFm(int softwareBuildFm) {
        this.softwareBuildFm = softwareBuildFm;
    }

    public int getSoftwareBuildFr() {
        return softwareBuildFr;
    }

    public void setSoftwareBuildFr(int softwareBuildFr) {
        this.softwareBuildFr = softwareBuildFr;
    }

    public String getSoftwareVersionFm() {
        return softwareVersionFm;
    }

    public void setSoftwareVersionFm(String softwareVersionFm) {
        this.softwareVersionFm = softwareVersionFm;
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

    public String getSoftwareDateBuildFm() {
        return softwareDateBuildFm;
    }

    public void setSoftwareDateBuildFm(String softwareBuildDateFm) {
        this.softwareDateBuildFm = softwareBuildDateFm;
    }

    public String getSoftwareDateBuildFr() {
        return softwareDateBuildFr;
    }

    public void setSoftwareDateBuildFr(String softwareBuildDateFr) {
        this.softwareDateBuildFr = softwareBuildDateFr;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The caller's Date instance is stored as is and returned by the getter, so changing it later
     * also changes this report and its equality.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and falls to the else branch, which returns false;
        // subclass instances pass the test and are compared field by field.
        if (obj instanceof LongStatus) {
            LongStatus ls = (LongStatus) obj;
            // In each null-safe block, two nulls count as equal, while null against a value is
            // unequal; Date.equals compares millisecond instants.
            if ((date != null && ls.date == null)
                    || (date == null && ls.date != null)
                    || (date != null && !date.equals(ls.date))) {
                return false;
            }
            if ((shortStatus != null && ls.shortStatus == null)
                    || (shortStatus == null && ls.shortStatus != null)
                    || (shortStatus != null && !shortStatus.equals(ls.shortStatus))) {
                return false;
            }
            if ((softwareDateBuildFm != null && ls.softwareDateBuildFm == null)
                    || (softwareDateBuildFm == null && ls.softwareDateBuildFm != null)
                    || (softwareDateBuildFm != null && !softwareDateBuildFm.equals(ls.softwareDateBuildFm))) {
                return false;
            }
            if ((softwareDateBuildFr != null && ls.softwareDateBuildFr == null)
                    || (softwareDateBuildFr == null && ls.softwareDateBuildFr != null)
                    || (softwareDateBuildFr != null && !softwareDateBuildFr.equals(ls.softwareDateBuildFr))) {
                return false;
            }
            if ((softwareVersionFm != null && ls.softwareVersionFm == null)
                    || (softwareVersionFm == null && ls.softwareVersionFm != null)
                    || (softwareVersionFm != null && !softwareVersionFm.equals(ls.softwareVersionFm))) {
                return false;
            }
            if ((softwareVersionFr != null && ls.softwareVersionFr == null)
                    || (softwareVersionFr == null && ls.softwareVersionFr != null)
                    || (softwareVersionFr != null && !softwareVersionFr.equals(ls.softwareVersionFr))) {
                return false;
            }
            // The primitive fields are compared last, and number is not among them, so two reports
            // differing only in number compare equal.
            return avaliableRecordsFm == ls.avaliableRecordsFm
                    && checkNumber == ls.checkNumber
                    && inn == ls.inn
                    && softwareBuildFm == ls.softwareBuildFm
                    && softwareBuildFr == ls.softwareBuildFr;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash, with 0 for
        // a null object field, and int overflow wraps silently. With every field null or zero the
        // result stays 0. If only checkNumber is 5, the value becomes 5 at that step and is then
        // multiplied by 31 three more times: 155, 4805, 148955.
        int result = date != null ? date.hashCode() : 0;
        // This depends on Status.hashCode agreeing with Status.equals; otherwise equal reports
        // could hash differently.
        result = 31 * result + (shortStatus != null ? shortStatus.hashCode() : 0);
        result = 31 * result + (softwareDateBuildFm != null ? softwareDateBuildFm.hashCode() : 0);
        result = 31 * result + (softwareDateBuildFr != null ? softwareDateBuildFr.hashCode() : 0);
        result = 31 * result + (softwareVersionFm != null ? softwareVersionFm.hashCode() : 0);
        result = 31 * result + (softwareVersionFr != null ? softwareVersionFr.hashCode() : 0);
        result = 31 * result + avaliableRecordsFm;
        result = 31 * result + checkNumber;
        // This XOR of the high and low 32-bit halves matches Long.hashCode; for example, inn = 1L
        // << 32 gives 1 ^ 0x100000000, which is cast to the int 1.
        result = 31 * result + (int) (inn ^ (inn >>> 32));
        result = 31 * result + softwareBuildFm;
        result = 31 * result + softwareBuildFr;
        return result;
    }

    /**
     * String concatenation prints a null string or a null shortStatus as the text null, and a
     * non-null shortStatus is shown through its own toString.
     */
    @Override
    public String toString() {
        // This text leaves out inn, date and both build dates, so it cannot show differences that
        // equals still detects in those fields.
        return "LongStatus[software-fr="+softwareVersionFr+",build-fr="+softwareBuildFr+",software-fm="+
        softwareVersionFm+",build-fm="+softwareBuildFm+",check-number="+
        checkNumber+",number="+number+",avaliable="+avaliableRecordsFm+",short-status"+shortStatus+"]";
    }

}
