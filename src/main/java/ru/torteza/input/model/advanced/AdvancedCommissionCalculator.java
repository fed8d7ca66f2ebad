package ru.torteza.input.model.advanced;

/**
 * Расчет суммы к оплате по сумме, которая должна дойти до получателя.
 */
public interface AdvancedCommissionCalculator {

    Double calculateIncomeSum(Double outcome, Rounding rounding);
}
