package ru.torteza.reference.adv;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Видеоролик рекламного плейлиста (ManagerPL): баннер с видео, показывается с begin по end.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Movie")
public class Movie extends Banner {

    static final long serialVersionUID = 1L;
}
