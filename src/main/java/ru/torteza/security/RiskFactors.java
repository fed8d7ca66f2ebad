package ru.torteza.security;

import java.util.HashMap;

/**
 * Найденные факторы риска окружения терминала (отчет SystemChecker.check()): имя фактора и его
 * значение на этой машине.
 */
public class RiskFactors {

    private final HashMap<String, String> factors = new HashMap<String, String>();

    public HashMap<String, String> getFactors() {
        return factors;
    }
}
