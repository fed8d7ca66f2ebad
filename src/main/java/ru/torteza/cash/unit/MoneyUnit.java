package ru.torteza.cash.unit;

/**
 * Денежная единица, которую можно загрузить в хоппер (IHopper.add).
 */
public interface MoneyUnit {
}
