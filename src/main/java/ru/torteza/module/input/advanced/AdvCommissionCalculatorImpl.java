/*
 * Computes the amount a customer has to insert for a wanted payout, using the current menu item's
 * service and commission from the Environment. calculateIncomeSum works in minor units
 * (hundredths). It picks either PayDetector's divided-commission calculation or
 * CommissionCalculator, then rounds the result up. The rounding step is either to whole units or
 * to the smallest accepted cash nominal found by getMinNominal.
 */
package ru.torteza.module.input.advanced;

import java.util.Date;
import java.util.Set;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.DeviceSummary;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.input.model.advanced.AdvancedCommissionCalculator;
import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.PayDetector;
import ru.torteza.reference.service.Service;

 public class AdvCommissionCalculatorImpl  implements AdvancedCommissionCalculator {
    private Environment env;

    public AdvCommissionCalculatorImpl(Environment env) {
        this.env = env;
    }

    /**
     * Example: outcome 12.345 becomes Math.round(1234.5) = 1235 minor units. With Rounding.INTEGER
     * a result of 1234 becomes 1300 and 13.0 is returned. A null sum from either calculator is
     * treated as 0.
     */
    public Double calculateIncomeSum(Double outcome, Rounding rounding) {
        // внешнее значение переводим в минимальные единицы
        Sum sum = new Sum((int)Math.round(outcome*100));
        Sum summ = null;
        Service service = env.getMenuItem().getService();
        // The divided-commission path is taken only when the flag is set and a non-empty divide
        // sum exists. The minimum passed on defaults to an empty Sum and is lowered to the
        // requested sum if that is smaller.
        if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null && !service.getDivideSum().isEmpty()) {
            Sum min = service.getMinSum();
            if (min == null) {
                min = new Sum();
            }
            if (sum.compareTo(min) < 0) {
                min = sum;
            }

            summ = PayDetector.calculateRequierSum(null, sum, env.getMenuItem().getCommission(), service, env.getDateOfStartPayment(), env.getMenuItem().isIgnoreMinMaxCommission(), min, null);
        } else {
            summ = CommissionCalculator.calculate(sum, env.getMenuItem().getCommission(),
                env.getMenuItem().getService().getMinComm(), env.getMenuItem().getService().getCommission(), new Date(), "CASH", false,null,false);
        }
        int calcValue = (summ != null? summ.getBasicSum():0);
        double result = calcValue;
        if (rounding == Rounding.INTEGER) {
            result = roundUp(calcValue,100);
        } else if (rounding == Rounding.NOMINAL) {
            CashUnit minUnits = getMinNominal();
            if (minUnits != null) {
                int minNomValue = minUnits.getNominal().getBasicSum();
                result = roundUp(calcValue,minNomValue);
            }
        }
        return result/100d;
    }

    /**
     * Rounds up to the next multiple: roundUp(1234,100) gives 1234 + 100 - 34 = 1300, while exact
     * multiples are returned unchanged.
     */
    private static int roundUp(int sum, int roundValue){
        if (sum % roundValue != 0) {
            return sum + roundValue - sum % roundValue;
        }else{
            return sum;
        }
    }

    /**
     * Coins count only when DeviceSummary reports a coin acceptor; allowed notes are always
     * scanned. The smallest nominal across both wins, and if neither set yields a unit, the first
     * unit of the default CashFactory is used.
     */
    private CashUnit getMinNominal() {
        CashUnit min = null;
        Set<CashUnit> coins = env.getAllowedCoins();
        if (DeviceSummary.getCoinAcceptor() != null && coins != null) {
            for (CashUnit cu : coins) {
                if (min == null || min.getNominal().compareTo(cu.getNominal()) > 0) {
                    min = cu;
                }
            }
        }

        Set<CashUnit> notes = env.getAllowedNotes();
        if (notes != null) {
            for (CashUnit cu : notes) {
                if (min == null || min.getNominal().compareTo(cu.getNominal()) > 0) {
                    min = cu;
                }
            }
        }

        if(min == null) {
            min = CashFactory.getDefaultInstance().getCashUnits()[0];
        }

        return min;
    }
}
