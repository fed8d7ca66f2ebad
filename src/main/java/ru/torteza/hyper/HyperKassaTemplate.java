/*
 * A mutable bean for the fields of a check template, all kept as strings that start as null. Each
 * getter returns exactly what its setter stored. As in HyperKassaPerson, the phone accessors are
 * getmPhone and setmPhone.
 */
package ru.torteza.hyper;

/**
 * Шаблон платежа для проверки (function=check): телефон, БИК, счет, ФИО, номер.
 */
public class HyperKassaTemplate {

    private String mPhone;
    private String bik;
    private String account;
    private String fio;
    private String number;

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getBik() {
        return bik;
    }

    public void setBik(String bik) {
        this.bik = bik;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getFio() {
        return fio;
    }

    public void setFio(String fio) {
        this.fio = fio;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
