package ru.torteza.security;

/**
 * Проверка окружения Linux: ни одного фактора риска не известно, отчет пустой.
 */
class LinuxSystemChecker implements SystemCheckerImpl {

    @Override
    public RiskFactors getRiskFactors() {
        return new RiskFactors();
    }
}
