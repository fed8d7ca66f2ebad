/*
 * Settings object bound from XML by field; user and password can only be read, while emailSettings
 * can be replaced through its setter. Stored inside ReferenceManager, it is written to the
 * references file along with the other tables.
 */
package ru.torteza.reference.email;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Настройки отправки чека по e-mail: пользователь и пароль SMTP и прочие параметры сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Auth")
public class Auth implements Serializable {

    static final long serialVersionUID = 1L;
    private String user;
    private String password;
    private String emailSettings;

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getEmailSettings() {
        return emailSettings;
    }

    public void setEmailSettings(String emailSettings) {
        this.emailSettings = emailSettings;
    }
}
