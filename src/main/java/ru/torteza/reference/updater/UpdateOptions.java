/*
 * Holds the update server address, login and password as a serializable JAXB-bound value. With
 * FIELD access, unmarshalling sets the private fields, and the getters are the only way to read
 * them.
 */
package ru.torteza.reference.updater;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Параметры обновления из справочников: адрес и учетная запись сервера обновлений.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateOptions")
public class UpdateOptions implements Serializable {

    /**
     * A fixed serial version keeps stored instances readable as long as the fields stay
     * compatible.
     */
    static final long serialVersionUID = 1L;
    private String updateUrl;
    private String updateLogin;
    private String updatePassword;

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getUpdateLogin() {
        return updateLogin;
    }

    public String getUpdatePassword() {
        return updatePassword;
    }
}
