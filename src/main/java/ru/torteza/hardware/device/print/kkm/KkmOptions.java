/*
 * Settings bean for the fiscal register: presenter mode, scroll, line width and two passwords.
 * Each field is a boxed Integer or a String, so a caller can tell an option that was never set
 * (null) from an explicit zero.
 */
package ru.torteza.hardware.device.print.kkm;

/**
 * Настройки фискального регистратора. Незаданные значения равны null.
 */
public class KkmOptions {

    private Integer presenterMode;
    private Integer scroll;
    private Integer width;
    /**
     * Passwords are kept as the strings given; this bean does no parsing or format checks on them.
     */
    private String adminPassword;
    private String operatorPassword;

    public Integer getPresenterMode() {
        return presenterMode;
    }

    public void setPresenterMode(Integer presenterMode) {
        this.presenterMode = presenterMode;
    }

    public Integer getScroll() {
        return scroll;
    }

    public void setScroll(Integer scroll) {
        this.scroll = scroll;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getOperatorPassword() {
        return operatorPassword;
    }

    public void setOperatorPassword(String operatorPassword) {
        this.operatorPassword = operatorPassword;
    }
}
