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
}
