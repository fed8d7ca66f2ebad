package ru.torteza.reference.service;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Способ проведения платежа: Online - сразу на сервер; HalfOnline - на сервер, при ошибке в
 * очередь; Offline - через очередь.
 */
@XmlEnum
public enum ProcessingType {
    Online,
    HalfOnline,
    Offline
}
