package ru.torteza.security;

/**
 * Проверка окружения Windows: общие факторы, имя компьютера и домен пользователя.
 */
class WindowsSystemChecker extends EmptySystemChecker {

    @Override
    public RiskFactors getRiskFactors() {
        RiskFactors rf = super.getRiskFactors();
        rf.getFactors().put("computer", System.getenv("COMPUTERNAME"));
        rf.getFactors().put("domain", System.getenv("USERDOMAIN"));
        return rf;
    }
}
