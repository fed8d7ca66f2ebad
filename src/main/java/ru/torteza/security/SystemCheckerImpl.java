package ru.torteza.security;

/**
 * Проверка окружения терминала для одной платформы.
 */
interface SystemCheckerImpl {

    RiskFactors getRiskFactors();
}
