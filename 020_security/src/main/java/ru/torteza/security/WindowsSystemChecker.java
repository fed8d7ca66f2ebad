package ru.torteza.security;

/**
 * Проверка окружения Windows: ни одного фактора риска не известно, отчет пустой.
 */
class WindowsSystemChecker implements SystemCheckerImpl {

    @Override
    public RiskFactors getRiskFactors() {
        return new RiskFactors();
    }
}
