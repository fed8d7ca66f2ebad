package ru.torteza.cash;

/**
 * Основа ресурсов купюр CashResource_*: номиналы монет не масштабируются, если ресурс не
 * переопределяет getCoinScaleFactor.
 */
public abstract class BaseCashResource implements CashResource {

    @Override
    public int getCoinScaleFactor() {
        return 1;
    }
}
