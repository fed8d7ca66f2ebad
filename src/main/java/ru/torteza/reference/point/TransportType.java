package ru.torteza.reference.point;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Транспорт обмена с сервером: Https - все запросы по https; Http - по http (кроме инкассаций);
 * HttpWithoutOperations - по http, кроме платежей.
 */
@XmlEnum
public enum TransportType {
    Https,
    Http,
    HttpWithoutOperations
}
