package ru.torteza.security;

/**
 * Найденные факторы риска окружения терминала (отчет SystemChecker.check()).
 */
public class RiskFactors {
}
