package ru.torteza.reference.service;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Проверка реквизитов на сервере перед платежом: None - без проверки; Verify - обязательная;
 * HalfOnline - при недоступности сервера платеж продолжается; Optional - по выбору.
 */
@XmlEnum
public enum VerifyType {
    None,
    Verify,
    HalfOnline,
    Optional
}
