package ru.torteza.security;

/**
 * Проверка окружения для неизвестной ОС: ни одного фактора риска не известно, отчет пустой.
 */
class EmptySystemChecker implements SystemCheckerImpl {

    @Override
    public RiskFactors getRiskFactors() {
        return new RiskFactors();
    }
}
