/*
 * A JAXB-bound service-menu user record with a short id and five string fields. Each field is
 * bound as a child element and read through getters only.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Пользователь сервисного меню (инкассатор) из справочников.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerUser")
public class ServerUser implements Serializable {

    static final long serialVersionUID = 1L;
    /**
     * A short holds only -32768 to 32767, and a missing element reads as 0.
     */
    private short id;
    private String login;
    private String password;
    private String fio;
    private String accessList;
    private String collectorPassword;

    public short getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getFio() {
        return fio;
    }

    public String getAccessList() {
        return accessList;
    }

    public String getCollectorPassword() {
        return collectorPassword;
    }
}
