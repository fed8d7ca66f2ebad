/*
 * A mutable bean that holds the fields of a registration form as plain strings. Every field starts
 * as null. Every field has a getter and a setter that store and return the value with no checks,
 * trimming or conversion. Dates and numbers are therefore kept as text, and any format rules are
 * left to the code that fills or reads this object.
 */
package ru.torteza.hyper;

/**
 * Анкета клиента для регистрации (function=reg): телефон, ФИО, документ, дата и место рождения, гражданство, адрес.
 */
public class HyperKassaPerson {

    /**
     * The accessors are named getmPhone and setmPhone, so bean-style introspection sees the
     * property as mPhone. Renaming them to getMPhone would change that property name.
     */
    private String mPhone;
    private String fam;
    private String name;
    private String sname;
    private String kd;
    private String sd;
    private String nd;
    private String gd;
    private String dd;
    private String dr;
    private String mr;
    private String cs;
    private String amr;

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getFam() {
        return fam;
    }

    public void setFam(String fam) {
        this.fam = fam;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getKd() {
        return kd;
    }

    public void setKd(String kd) {
        this.kd = kd;
    }

    public String getSd() {
        return sd;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public String getNd() {
        return nd;
    }

    public void setNd(String nd) {
        this.nd = nd;
    }

    public String getGd() {
        return gd;
    }

    public void setGd(String gd) {
        this.gd = gd;
    }

    public String getDd() {
        return dd;
    }

    public void setDd(String dd) {
        this.dd = dd;
    }

    public String getDr() {
        return dr;
    }

    public void setDr(String dr) {
        this.dr = dr;
    }

    public String getMr() {
        return mr;
    }

    public void setMr(String mr) {
        this.mr = mr;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }

    public String getAmr() {
        return amr;
    }

    public void setAmr(String amr) {
        this.amr = amr;
    }
}
