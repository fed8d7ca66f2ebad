package ru.torteza.gui2.screen;

import ru.torteza.cash.Sum;
import ru.torteza.service.comission.SumResult;

/**
 * Screen that shows the payment sums. updateSums both shows and refreshes them.
 */
public interface CommonSumScreen extends CommonScreen{
    
    
    /**
     * Отобразить/Обновить значение сумм
     * @param amount
     * @param commission
     * @param fee
     * @param total
     * @param commissionResult
     * @param change
     * @param showChanges
     * @param showAmount
     * @param showCheck
     */
    public void updateSums(Sum amount, Sum commission, Sum fee, Sum total, SumResult commissionResult, Sum change, boolean showChanges, boolean showAmount, boolean showCheck);
    
}
